/*
 * Adapts a flow of review-row lists into a flow of group-key-to-state maps by routing each list
 * through ReviewStatesCollector during collect.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.core.ReviewState
import cn.bravovan.classics.data.ReviewRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReviewStatesFlow(private val upstream: Flow<List<ReviewRow>>) : Flow<Map<String, ReviewState>> {
    override suspend fun collect(collector: FlowCollector<Map<String, ReviewState>>) = upstream.collect(ReviewStatesCollector(collector))
}
