/*
 * Callback object that passes each chosen cloud chapter to the view model's openCloud.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.data.CloudChapter

internal class OpenCloudAction(
    private val viewModel: ClassicsViewModel,
    ) : (CloudChapter) -> Unit {

    override fun invoke(c: CloudChapter) {
        viewModel.openCloud(c)
    }
}
