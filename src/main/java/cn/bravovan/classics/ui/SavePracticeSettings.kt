/*
 * Saves the chosen voice and practice settings into preferences.
 */
package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import cn.bravovan.classics.core.PackageManifest
import cn.bravovan.classics.core.PracticeSettings

private fun savePracticeSettings(
    preferences: MutablePreferences,
    manifest: PackageManifest,
    settings: PracticeSettings,
) {
    // sortedPackageManifests reads this key to put the chosen voice first.
    preferences[stringPreferencesKey("voiceId")] = manifest.voiceId
    preferences[doublePreferencesKey("speed")] = settings.speed
    preferences[doublePreferencesKey("factor")] = settings.factor
    // A null fixedSeconds removes the stored key, so an earlier fixed duration does not linger
    // under the same key that applyRestoredSettings restores.
    settings.fixedSeconds?.let {
        preferences[intPreferencesKey("fixed")] = it
    } ?: preferences.remove(intPreferencesKey("fixed"))
}
