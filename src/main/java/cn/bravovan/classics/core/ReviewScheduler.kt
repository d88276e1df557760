/*
 * Computes a spaced-review level and next due date from a self-graded recall, allowing several
 * ratings on one day without them compounding.
 */
package cn.bravovan.classics.core

import java.time.LocalDate

object ReviewScheduler {
    fun canRate(completedDay: LocalDate, today: LocalDate): Boolean =
        completedDay == today

    fun rate(
        previous: ReviewState?,
        grade: Grade?,
        hinted: Boolean,
        day: LocalDate
    ): ReviewState {
        // A first rating starts at level 0, due the next day.
        val state = previous ?: ReviewState(
            0,
            day.plusDays(1).toString()
        )
        require(state.level in 0..4 && state.baseline in 0..4)
        // With no grade, the state is returned unchanged.
        if (grade == null) return state
        val sameDay = state.ratedDate == day.toString()
        // Repeat ratings on the same day reuse that day's starting level and keep the greater of
        // the day's grades, so they replace rather than stack.
        val baseline = if (sameDay) state.baseline else state.level
        // A fluent grade given after a hint counts as hesitant.
        val applied = if (hinted && grade == Grade.FLUENT) Grade.HESITANT else grade
        val effective = if (sameDay && state.dailyGrade != null)
            maxOf(state.dailyGrade, applied)
        else
            applied
        val level = when (effective) {
            Grade.AGAIN -> 0
            Grade.HESITANT -> baseline
            Grade.FLUENT -> minOf(4, baseline + 1)
        }
        val interval = if (effective == Grade.FLUENT) {
            // The interval is indexed by the day's starting level; e.g. baseline 2 rated fluent
            // gives level 3, due in 7 days.
            listOf(1, 3, 7, 14, 30)[baseline]
        } else {
            1
        }
        return ReviewState(
            level,
            day.plusDays(interval.toLong()).toString(),
            day.toString(),
            baseline,
            effective
        )
    }
}
