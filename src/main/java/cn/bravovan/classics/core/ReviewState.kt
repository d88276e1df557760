/*
 * Serializable review record that keeps its dates as plain strings.
 */
package cn.bravovan.classics.core

import java.time.LocalDate
import kotlinx.serialization.Serializable

@Serializable
public data class ReviewState(
    val level: Int = 0,
    val dueDate: String,
    val ratedDate: String? = null,
    val baseline: Int = 0,
    val dailyGrade: Grade? = null,
) {
    /**
     * Parsed on every read, so a malformed dueDate throws here.
     */
    val due: LocalDate get() = LocalDate.parse(dueDate)
}
