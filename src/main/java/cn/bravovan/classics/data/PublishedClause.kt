package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

/**
 * 已发布句子中的一个文段。
 */
@Serializable
data class PublishedClause(
    val id: String,
    val text: String,
)
