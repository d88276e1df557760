package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

/**
 * 一次作答 = 一行。
 */
@Serializable
data class AttemptRow(
    val id: String,
    val groupKey: String,
    val packageId: String,
    val groupId: String,
    val mode: String,
    val finishedAt: Long,
    val localDay: String,
    val zone: String,
    val hinted: Boolean = false,
    /** 成绩等级；可为 null。 */
    val grade: String? = null,
    val durationMs: Long = 0,
)
