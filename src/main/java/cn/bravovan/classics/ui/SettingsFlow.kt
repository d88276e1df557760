/*
 * Exposes a preferences flow as a flow of PracticeSettings, building one value per snapshot
 * through SettingsCollector when a collector subscribes.
 */
package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.Preferences
import cn.bravovan.classics.core.PracticeSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsFlow(private val upstream: Flow<Preferences>) : Flow<PracticeSettings> {
    override suspend fun collect(collector: FlowCollector<PracticeSettings>) = upstream.collect(SettingsCollector(collector))
}
