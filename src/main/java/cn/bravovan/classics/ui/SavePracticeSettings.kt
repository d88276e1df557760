package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesKeys

import cn.bravovan.classics.core.PackageManifest
import cn.bravovan.classics.core.PracticeSettings

private fun savePracticeSettings(
    preferences: MutablePreferences,
    manifest: PackageManifest,
    settings: PracticeSettings,
) {
    // sortedPackageManifests reads this to list the selected voice first.
    preferences[PreferencesKeys.stringKey("voiceId")] = manifest.voiceId
    preferences[PreferencesKeys.doubleKey("speed")] = settings.speed
    preferences[PreferencesKeys.doubleKey("factor")] = settings.factor
    // A null fixedSeconds removes the stored key, so an earlier fixed value cannot linger.
    settings.fixedSeconds?.let {
        preferences[PreferencesKeys.intKey("fixed")] = it
    } ?: preferences.remove(PreferencesKeys.intKey("fixed"))
}
