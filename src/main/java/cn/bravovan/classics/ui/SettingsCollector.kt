/*
 * Builds PracticeSettings from each preferences snapshot, using the keys StartSettingsEdit writes,
 * and forwards it downstream.
 */
package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import cn.bravovan.classics.core.PracticeSettings
import kotlinx.coroutines.flow.FlowCollector

class SettingsCollector(private val downstream: FlowCollector<PracticeSettings>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset speed falls back to 1.0 and unset factor to 1.5, while a missing "fixed" entry
        // stays null instead of taking a default.
        val settings = PracticeSettings(
            speed = value[doublePreferencesKey("speed")] ?: 1.0,
            factor = value[doublePreferencesKey("factor")] ?: 1.5,
            fixedSeconds = value[intPreferencesKey("fixed")]
        )
        downstream.emit(settings)
    }
}
