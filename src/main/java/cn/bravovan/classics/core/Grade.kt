/*
 * Recall grades, whose declaration order sets the ordinals used when sorting due reviews.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

@Serializable
enum class Grade {
    FLUENT,
    HESITANT,
    AGAIN
}
