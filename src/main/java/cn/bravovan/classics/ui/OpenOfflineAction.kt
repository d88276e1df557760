/*
 * Callback object that passes each chosen package manifest to the view model's openOffline.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.core.PackageManifest

internal class OpenOfflineAction(
    private val viewModel: ClassicsViewModel,
    ) : (PackageManifest) -> Unit {

    override fun invoke(m: PackageManifest) = viewModel.openOffline(m)
}
