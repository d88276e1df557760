/*
 * Bundles a package manifest with practice settings into one serializable value.
 */
package cn.bravovan.classics.playback

import cn.bravovan.classics.core.PackageManifest
import cn.bravovan.classics.core.PracticeSettings
import kotlinx.serialization.Serializable

/**
 * Both property types must themselves be serializable for this generated serializer to compile.
 */
@Serializable
data class SettingsChange(
    val manifest: PackageManifest,
    val settings: PracticeSettings
)
