/*
 * Builds one day's practice plan from a manifest, per-group review states and completed keys, and
 * fits it to a time budget. Passage mode hands a single passage plan to RecitationPlanner.budget.
 * The other modes pick groups first: due reviews, fresh groups not yet completed, or all groups.
 * Mixed mode fills the budget itself, taking reviews capped at 40%, then learn groups, then
 * leftover reviews only when nothing is left to learn.
 */
package cn.bravovan.classics.core

import java.time.LocalDate

object DailyPlanner {
    fun plan(
        manifest: PackageManifest,
        settings: PracticeSettings,
        mode: PracticeMode,
        budgetMs: Long,
        reviews: Map<String, ReviewState>,
        completed: Set<String>,
        day: LocalDate,
        repeatAll: Boolean = false,
        passagePrompt: AudioAsset? = null
    ): BudgetResult {
        // The budget must be positive, and the manifest is validated before any group keys are
        // looked up.
        require(budgetMs > 0)
        manifest.validate()
        if (mode == PracticeMode.PASSAGE) {
            // Passage mode needs a prompt asset, and requireNotNull throws
            // IllegalArgumentException when it is null.
            val passagePrompt = requireNotNull(passagePrompt)
            return RecitationPlanner.budget(listOf(RecitationPlanner.passage(manifest, settings, passagePrompt)), budgetMs)
        }
        // A group is due when its review has a due date on or before day; this filter keeps the
        // later !! lookups non-null.
        val due = manifest.groups.filter { group ->
            val review = reviews[manifest.groupKey(group.id)]
            review?.due != null && !review.due.isAfter(day)
        }.sortedWith(
            compareBy<PracticeGroup> { reviews[manifest.groupKey(it.id)]!!.due }
                .thenByDescending { reviews[manifest.groupKey(it.id)]!!.dailyGrade?.ordinal ?: -1 }
        )
        // With repeatAll every group counts as fresh; otherwise groups whose key is in completed
        // are dropped.
        val fresh = manifest.groups.filterNot {
            !repeatAll && manifest.groupKey(it.id) in completed
        }
        val groups = when (mode) {
            PracticeMode.REVIEW -> if (repeatAll) manifest.groups else due
            PracticeMode.LEARN -> fresh
            PracticeMode.LISTEN -> manifest.groups
            PracticeMode.MIXED -> due
            PracticeMode.PASSAGE -> fresh
        }
        if (mode != PracticeMode.MIXED) {
            return RecitationPlanner.budget(groups.map { planGroup(manifest, settings, it, mode) }, budgetMs)
        }
        val reviewPlans = due.map { planGroup(manifest, settings, it, PracticeMode.REVIEW) }
        var remaining = budgetMs
        val selected = mutableListOf<GroupPlan>()
        for (plan in reviewPlans) {
            // This is a break, not a skip, so the due order is kept. With budget 100, a 30 ms
            // review fits, but a following 15 ms one would make 45 > 40 and stops the loop. The
            // first review is exempt from the cap.
            if (plan.durationMs > remaining) break
            // Once something is selected, reviews may take at most 40% of the budget.
            if (selected.isNotEmpty() && selected.sumOf { it.durationMs } + plan.durationMs > budgetMs * 0.40) break
            selected += plan
            remaining -= plan.durationMs
        }
        // Groups already selected as reviews are not planned again as learning.
        val learnPlans = fresh.filterNot { learn ->
            selected.any { current -> current.groupId == learn.id }
        }.map { planGroup(manifest, settings, it, PracticeMode.LEARN) }
        for (plan in learnPlans) {
            if (plan.durationMs > remaining) break
            selected += plan
            remaining -= plan.durationMs
        }
        // Reviews beyond the 40% cap fill the leftover time only when no learn groups exist.
        if (learnPlans.isEmpty()) {
            for (plan in reviewPlans.filterNot { review ->
                selected.any { current -> current.groupId == review.groupId }
            }) {
                if (plan.durationMs > remaining) break
                selected += plan
                remaining -= plan.durationMs
            }
        }
        // When nothing fits, carry reports the first candidate's duration; otherwise it is null.
        val carry = if (selected.isEmpty()) (reviewPlans + learnPlans).firstOrNull()?.durationMs else null
        return BudgetResult(selected, carry)
    }

    private fun planGroup(
        manifest: PackageManifest,
        settings: PracticeSettings,
        group: PracticeGroup,
        mode: PracticeMode
    ) = GroupPlan(
        groupId = group.id,
        events = RecitationPlanner.group(manifest, group.id, settings, mode)
    )
}
