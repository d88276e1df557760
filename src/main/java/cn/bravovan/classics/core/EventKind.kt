/*
 * Kinds of timed events that make up a practice plan.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

@Serializable
enum class EventKind {
    AUDIO,
    SILENCE,
    PROMPT,
    GAP,
    GROUP_END
}
