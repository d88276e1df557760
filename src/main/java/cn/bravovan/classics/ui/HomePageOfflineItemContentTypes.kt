package cn.bravovan.classics.ui

import cn.bravovan.classics.core.PackageManifest

// Maps a lazy list index to the content type of the item at that position.
internal class HomePageOfflineItemContentTypes(
    private val contentType: (PackageManifest) -> Any?,
    private val items: List<PackageManifest>,
) : (Int) -> Any? {
    /**
     * The index must be within items. contentType may return null for any item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
