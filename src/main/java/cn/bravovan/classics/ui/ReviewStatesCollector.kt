package cn.bravovan.classics.ui

import cn.bravovan.classics.core.ReviewState
import cn.bravovan.classics.data.ReviewRow
import cn.bravovan.classics.data.contentJson
import kotlinx.coroutines.flow.FlowCollector

class ReviewStatesCollector<T>(private val downstream: FlowCollector<Map<String, ReviewState>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast assumes the upstream emits List<ReviewRow>.
        val rows = value as List<ReviewRow>
        // If two rows share a group key, the later one wins; malformed stateJson throws and ends
        // collection.
        val states = rows.associate { it.groupKey to contentJson.decodeFromString<ReviewState>(it.stateJson) }
        downstream.emit(states)
    }
}
