/*
 * Renders the cloud chapter at a lazy list index as a CloudCard, and a click on it passes that
 * chapter to onCloud.
 */
package cn.bravovan.classics.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.bravovan.classics.data.CloudChapter

internal class HomePageCloudItemContent(
    private val items: List<CloudChapter>,
    private val onCloud: (CloudChapter) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val chapter = items[index]
        CloudCard(chapter, { onCloud(chapter) })
    }
}
