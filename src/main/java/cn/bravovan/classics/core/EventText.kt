/*
 * Removes and restores the display text of practice events. hydrate walks the events in order. It
 * rebuilds AUDIO text from the manifest's sentences or exact clause bounds and remembers it. A
 * later SILENCE without independent recall shows that remembered text, while recall silences show
 * a whole group or the full text.
 */
package cn.bravovan.classics.core

object EventText {
    fun redact(events: List<PracticeEvent>): List<PracticeEvent> =
        events.map { it.copy(text = "") }

    fun hydrate(
        events: List<PracticeEvent>,
        manifest: PackageManifest
    ): List<PracticeEvent> {
        manifest.validate()
        // This is shared across map iterations, so a silence before any AUDIO event gets empty
        // text.
        var expectedText = ""
        return events.map { event ->
            val text = when (event.kind) {
                EventKind.AUDIO -> event.slices.joinToString("") { slice ->
                    val sentence = manifest.sentences.firstOrNull { it.id == slice.sentenceId }
                        ?: manifest.sentences.firstOrNull { sentence ->
                            sentence.audio.path == slice.asset.path &&
                                sentence.audio.sha256 == slice.asset.sha256
                        }
                        ?: throw IllegalArgumentException("经文版本与录音片段不匹配")
                    // A slice from 0 to the full duration takes the whole sentence. Any other
                    // slice needs a clause with exactly those bounds, so a slice from 1200 to 2400
                    // matches only the clause with startMs 1200 and endMs 2400.
                    if (slice.fromMs == 0L && slice.toMs == sentence.audio.durationMs) {
                        sentence.text
                    } else {
                        sentence.clauses.firstOrNull {
                            it.startMs == slice.fromMs && it.endMs == slice.toMs
                        }?.text ?: throw IllegalArgumentException("找不到短句音频边界")
                    }
                }.also { expectedText = it }
                EventKind.SILENCE -> if (event.independentRecall) {
                    // The "__passage__" id covers every sentence. Otherwise the group's sentences
                    // are used in its listed order, and first throws if an id is missing.
                    val scope = if (event.groupId == "__passage__") manifest.sentences else {
                        val group = manifest.groups.firstOrNull { it.id == event.groupId }
                            ?: throw IllegalArgumentException("找不到练习小组")
                        group.sentenceIds.map { id -> manifest.sentences.first { it.id == id } }
                    }
                    scope.joinToString("") { it.text }
                } else expectedText
                EventKind.PROMPT -> if (event.groupId == "__passage__") "请回忆本篇全部内容" else "请回忆这一组"
                EventKind.GAP, EventKind.GROUP_END -> ""
            }
            event.copy(text = text)
        }
    }
}
