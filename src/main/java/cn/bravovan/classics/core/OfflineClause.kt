/*
 * Serializable record pairing an id with a start and end value.
 */
package cn.bravovan.classics.core

import kotlinx.serialization.Serializable

@Serializable
data class OfflineClause(
    val id: String,
    val startMs: Long,
    val endMs: Long
)
