/*
 * Serializable text clause with an id and start and end times in milliseconds.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

@Serializable
data class Clause(
    val id: String,
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
