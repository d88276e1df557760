package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import cn.bravovan.classics.core.CloudEndpointPolicy
import kotlinx.coroutines.flow.FlowCollector

class EndpointCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // The key may be missing, giving null; the same policy as SaveEndpointAction applies, so
        // reads match what was saved.
        val endpoint = CloudEndpointPolicy.effective(preferences[stringPreferencesKey("endpoint")])
        downstream.emit(endpoint)
    }
}
