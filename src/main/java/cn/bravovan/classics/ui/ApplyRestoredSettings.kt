/*
 * Copies backup settings, stored as strings, into the preference keys that savePracticeSettings
 * also writes, converting each to its stored type.
 */
package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import cn.bravovan.classics.core.CloudEndpointPolicy
import cn.bravovan.classics.data.LearningBackup

internal fun applyRestoredSettings(
    preferences: MutablePreferences,
    backup: LearningBackup,
) {
    backup.settings["endpoint"]?.let {
        // Endpoint, speed and factor are written only when present, so a backup without them keeps
        // the current values.
        preferences[stringPreferencesKey("endpoint")] = CloudEndpointPolicy.effective(it)
    }
    backup.settings["speed"]?.let {
        // A value that is not numeric throws NumberFormatException and aborts the restore.
        preferences[doublePreferencesKey("speed")] = it.toDouble()
    }
    backup.settings["factor"]?.let {
        preferences[doublePreferencesKey("factor")] = it.toDouble()
    }
    // An absent fixed value removes the key instead of keeping the old one.
    backup.settings["fixed"]?.toInt()
        ?.let { preferences[intPreferencesKey("fixed")] = it }
        ?: preferences.remove(intPreferencesKey("fixed"))
}
