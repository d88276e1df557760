/*
 * Click handler that hands its stored manifest to the offline callback when invoked.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.core.PackageManifest

class OnOfflineClick(
    private val onOffline: (PackageManifest) -> Unit,
    private val manifest: PackageManifest,
) : () -> Unit {
    override fun invoke() {
        onOffline(manifest)
    }
}
