/*
 * Pairs a list of GroupPlan with an optional millisecond value that is null by default.
 */
package cn.bravovan.classics.core

data class BudgetResult(
    val groups: List<GroupPlan>,
    val requiredFirstGroupMs: Long? = null,
)
