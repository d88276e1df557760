package cn.bravovan.classics.ui

import cn.bravovan.classics.core.PackageManifest

internal fun verifyAudioAssets(model: ClassicsViewModel, manifest: PackageManifest) {
    // Throws IllegalArgumentException at the first asset failing verification; an empty asset list
    // passes.
    for (asset in manifest.assets()) require(model.app.content.verify(model.app.content.audioFile(manifest.packageId, asset), asset)) { "离线音频不完整，请重新下载" }
}
