/*
 * Tracks position in a fixed event list. advance adds time within the current event, complete
 * steps forward once, and nextGroup or seek move the index and reset elapsed time.
 */
package cn.bravovan.classics.core

public class SessionCursor(
    public val events: List<PracticeEvent>,
    initialIndex: Int = 0,
) {
    public var index: Int = initialIndex
        private set
    public var paused: Boolean = false
        private set
    public var elapsedMs: Long = 0
        private set

    init {
        // index may equal events.size, which means the session is finished.
        require(initialIndex in 0..events.size)
    }

    public fun pause() {
        paused = true
    }

    public fun resume() {
        paused = false
    }

    public fun advance(deltaMs: Long) {
        require(deltaMs >= 0)
        if (!paused && index < events.size) {
            // Clamped to the event's duration; time is ignored while paused or finished.
            elapsedMs = minOf(events[index].durationMs, elapsedMs + deltaMs)
        }
    }

    public fun complete(expectedIndex: Int): Boolean {
        // Rejects a stale or repeated completion whose index no longer matches.
        if (expectedIndex != index || index >= events.size) return false
        index++
        elapsedMs = 0
        return true
    }

    public fun nextGroup(): Boolean {
        if (index >= events.size) return false
        val groupId = events[index].groupId
        // With groups A,A,B and index 0, this yields 2; if no later group differs, it yields the
        // end.
        val nextIndex = (index + 1 until events.size).firstOrNull { events[it].groupId != groupId } ?: events.size
        seek(nextIndex)
        return nextIndex < events.size
    }

    public fun seek(position: Int) {
        require(position in 0..events.size)
        index = position
        elapsedMs = 0
    }
}
