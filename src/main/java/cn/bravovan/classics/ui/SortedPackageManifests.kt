/*
 * Decodes each package row's audio JSON into a practice manifest and orders the results by book,
 * then chapter, then voice.
 */
package cn.bravovan.classics.ui

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import cn.bravovan.classics.core.OfflineAudioPackage
import cn.bravovan.classics.core.PackageManifest
import cn.bravovan.classics.data.PackageRow
import cn.bravovan.classics.data.contentJson

internal fun sortedPackageManifests(
    rows: List<PackageRow>,
    preferences: Preferences,
): List<PackageManifest> {
    // Falls back to this voice when none has been saved.
    val selectedVoice = preferences[stringPreferencesKey("voiceId")] ?: "demo-standard"
    return rows.map {
        // A row with malformed JSON throws and fails the whole list.
        contentJson.decodeFromString(OfflineAudioPackage.serializer(), it.audioJson).toPracticeManifest()
    }
        .sortedWith(
            // Within a chapter, the selected voice comes first.
            compareBy<PackageManifest> { it.bookId }
                .thenBy { it.chapterId }
                .thenByDescending { it.voiceId == selectedVoice }
                .thenBy { it.voiceId },
        )
}
