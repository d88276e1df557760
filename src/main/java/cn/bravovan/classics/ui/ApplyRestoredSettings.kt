package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

import cn.bravovan.classics.core.CloudEndpointPolicy
import cn.bravovan.classics.data.LearningBackup

private fun applyRestoredSettings(
    preferences: MutablePreferences,
    backup: LearningBackup,
) {
    backup.settings["endpoint"]?.let {
        preferences[PreferencesKeys.stringKey("endpoint")] = CloudEndpointPolicy.effective(it)
    }
    // A non-numeric value throws NumberFormatException after the earlier keys were already set.
    backup.settings["speed"]?.let {
        preferences[PreferencesKeys.doubleKey("speed")] = it.toDouble()
    }
    backup.settings["factor"]?.let {
        preferences[PreferencesKeys.doubleKey("factor")] = it.toDouble()
    }
    // A missing fixed clears the stored value; other missing keys keep their current values.
    backup.settings["fixed"]?.toInt()
        ?.let { preferences[PreferencesKeys.intKey("fixed")] = it }
        ?: preferences.remove(PreferencesKeys.intKey("fixed"))
}
