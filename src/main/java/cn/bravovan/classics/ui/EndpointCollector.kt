/*
 * Maps each preferences snapshot to an endpoint string via CloudEndpointPolicy.effective and
 * forwards it downstream.
 */
package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import cn.bravovan.classics.core.CloudEndpointPolicy
import kotlinx.coroutines.flow.FlowCollector

class EndpointCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The "endpoint" key is the one SaveEndpointAction writes; when it is unset, null is
        // passed to the policy.
        val endpoint = CloudEndpointPolicy.effective(value[stringPreferencesKey("endpoint")])
        downstream.emit(endpoint)
    }
}
