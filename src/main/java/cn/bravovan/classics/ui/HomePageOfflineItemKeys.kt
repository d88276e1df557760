package cn.bravovan.classics.ui

import cn.bravovan.classics.core.PackageManifest

// Maps a lazy list index to the key of the item at that position.
internal class HomePageOfflineItemKeys(
    private val key: (PackageManifest) -> Any,
    private val items: List<PackageManifest>,
) : (Int) -> Any {
    /**
     * The index must be within items, and key should give each item its own value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
