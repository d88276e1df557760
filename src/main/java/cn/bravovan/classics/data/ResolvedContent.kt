package cn.bravovan.classics.data

import cn.bravovan.classics.core.PackageManifest

/** Hydrated package manifest + text visibility + endpoint. */
data class ResolvedContent(val manifest: PackageManifest, val textAvailable: Boolean, val endpoint: String)
