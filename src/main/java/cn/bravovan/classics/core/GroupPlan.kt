/*
 * Serializable group of practice events; its total duration is re-summed on every read, 0 when
 * empty.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

@Serializable
data class GroupPlan(
    val groupId: String,
    val events: List<PracticeEvent>
) {
    val durationMs: Long get() = events.sumOf { it.durationMs }
}
