package cn.bravovan.classics.ui

import cn.bravovan.classics.core.PackageManifest

/**
 * Forwards to openOffline exactly as OpenOfflineAction does, with no extra handling.
 */
internal class OpenOfflineAction2(
    private val viewModel: ClassicsViewModel,
    ) : (PackageManifest) -> Unit {

    override fun invoke(m: PackageManifest) = viewModel.openOffline(m)
}
