/*
 * Turns each list of stored review rows into a map from group key to decoded ReviewState, emitting
 * one map per upstream list.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.core.ReviewState
import cn.bravovan.classics.data.ReviewRow
import cn.bravovan.classics.data.contentJson
import kotlinx.coroutines.flow.FlowCollector

class ReviewStatesCollector(private val downstream: FlowCollector<Map<String, ReviewState>>) : FlowCollector<List<ReviewRow>> {
    override suspend fun emit(value: List<ReviewRow>) {
        // Rows sharing a groupKey collapse into one entry, with the later row winning; malformed
        // stateJson makes decodeFromString throw out of emit.
        val states = value.associate { it.groupKey to contentJson.decodeFromString<ReviewState>(it.stateJson) }
        downstream.emit(states)
    }
}
