package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import cn.bravovan.classics.core.PracticeSettings
import kotlinx.coroutines.flow.FlowCollector

class SettingsCollector<T>(private val downstream: FlowCollector<PracticeSettings>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Missing keys default to speed 1.0 and factor 1.5; a missing "fixed" stays null. Key
        // names must match StartSettingsEdit.
        val settings = PracticeSettings(
            speed = preferences[doublePreferencesKey("speed")] ?: 1.0,
            factor = preferences[doublePreferencesKey("factor")] ?: 1.5,
            fixedSeconds = preferences[intPreferencesKey("fixed")]
        )
        downstream.emit(settings)
    }
}
