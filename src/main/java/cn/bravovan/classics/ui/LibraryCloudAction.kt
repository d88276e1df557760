/*
 * Binds one chapter to onCloud as a no-argument click action.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.data.CloudChapter

internal class LibraryCloudAction(
    private val onCloud: (CloudChapter) -> Unit,
    private val chapter: CloudChapter,
) : () -> Unit {
    override fun invoke() = onCloud(chapter)
}
