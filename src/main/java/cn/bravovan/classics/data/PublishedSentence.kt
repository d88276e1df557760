package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

/**
 * 已发布的一句话，由若干文段组成。
 */
@Serializable
data class PublishedSentence(
    val id: String,
    val text: String,
    val clauses: List<PublishedClause>,
)
