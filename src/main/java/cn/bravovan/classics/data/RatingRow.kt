/*
 * Serializable record of one grade given to an attempt, with its timestamp, local day and zone.
 */
package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

@Serializable
data class RatingRow(
    val id: String,
    val attemptId: String,
    val grade: String,
    val ratedAt: Long,
    val localDay: String,
    val zone: String,
)
