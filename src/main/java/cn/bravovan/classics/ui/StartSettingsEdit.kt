/*
 * Writes the chosen package's voice id and the practice settings into a preferences edit, using
 * the keys SettingsCollector reads back.
 */
package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import cn.bravovan.classics.core.PackageManifest
import cn.bravovan.classics.core.PracticeSettings

class StartSettingsEdit(private val chosen: PackageManifest, private val settings: PracticeSettings) {
    operator fun invoke(preferences: MutablePreferences) {
        preferences[stringPreferencesKey("voiceId")] = chosen.voiceId
        preferences[doublePreferencesKey("speed")] = settings.speed
        preferences[doublePreferencesKey("factor")] = settings.factor
        val fixedSeconds = settings.fixedSeconds
        // Removing the key when fixedSeconds is null keeps an older stored value from surviving,
        // so SettingsCollector reads null again afterwards.
        if (fixedSeconds == null) preferences.remove(intPreferencesKey("fixed")) else preferences[intPreferencesKey("fixed")] = fixedSeconds
    }
}
