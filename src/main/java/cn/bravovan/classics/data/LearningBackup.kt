/*
 * Groups attempts, reviews, ratings, settings and content references into one serializable backup;
 * only attempts and reviews must be present when decoded.
 */
package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

@Serializable
data class LearningBackup(
    val schemaVersion: Int = 3,
    val attempts: List<AttemptRow>,
    val reviews: List<ReviewRow>,
    val ratings: List<RatingRow> = emptyList(),
    val settings: Map<String, String> = emptyMap(),
    val contentVersions: List<ContentReference> = emptyList(),
)
