/*
 * Click handler that passes its stored chapter to the cloud callback.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.data.CloudChapter

class OnCloudClick(
    private val onCloud: (CloudChapter) -> Unit,
    private val chapter: CloudChapter,
) : () -> Unit {
    override fun invoke() {
        onCloud(chapter)
    }
}
