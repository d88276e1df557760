/*
 * Renders the downloaded package at a lazy list index as a ContentCard with a fixed label, and a
 * click on it passes that manifest to onOffline.
 */
package cn.bravovan.classics.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.bravovan.classics.core.PackageManifest

internal class HomePageOfflineItemContent(
    private val items: List<PackageManifest>,
    private val onOffline: (PackageManifest) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val item = items[index]
        ContentCard(
            manifest = item,
            label = "已下载语音 · 先回忆再核对",
            onClick = { onOffline(item) },
        )
    }
}
