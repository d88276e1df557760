/*
 * Wraps a preferences flow so each collector receives endpoint strings, converted per snapshot by
 * EndpointCollector once collection starts.
 */
package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EndpointFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) = upstream.collect(EndpointCollector(collector))
}
