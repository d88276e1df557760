package cn.bravovan.classics.ui

import androidx.compose.runtime.MutableState
import cn.bravovan.classics.core.PackageManifest

/**
 * Invoking this deletes nothing; it only stores the package in the shared state.
 */
internal class SettingsDeleteAction(
    private val p: PackageManifest,
    private val deleting: MutableState<PackageManifest?>,
) : (() -> Unit) {
    // Marks the package as the one awaiting delete confirmation
    override fun invoke() {
        deleting.value = p
    }
}
