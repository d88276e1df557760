/*
 * Renders one offline package from a lazy list as a content card and sends its clicks to the
 * offline callback.
 */
package cn.bravovan.classics.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cn.bravovan.classics.core.PackageManifest

class OfflineItemContent(
    private val items: List<PackageManifest>,
    private val onOffline: (PackageManifest) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val manifest = items[index]
        // Keyed on callback and manifest, so recomposition reuses the same click handler.
        val onOfflineClick = remember(onOffline, manifest) { OnOfflineClick(onOffline, manifest) }
        ContentCard(manifest, "离线可听背 · 原文需联网", onOfflineClick)
    }
}
