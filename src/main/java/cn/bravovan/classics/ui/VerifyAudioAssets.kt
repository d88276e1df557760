/*
 * Throws on the first asset whose downloaded file fails verification, and passes when there are no
 * assets.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.core.PackageManifest

internal fun ClassicsViewModel.verifyAudioAssets(
    manifest: PackageManifest,
) = manifest.assets().forEach { asset ->
    require(
        app.content.verify(app.content.audioFile(manifest.packageId, asset), asset),
    ) { "请先下载该语音" }
}
