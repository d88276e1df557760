package cn.bravovan.classics.ui

import cn.bravovan.classics.data.CloudChapter

/**
 * Forwards to openCloud exactly as OpenCloudAction does, with no extra handling.
 */
internal class OpenCloudAction2(
    private val viewModel: ClassicsViewModel,
    ) : (CloudChapter) -> Unit {

    override fun invoke(c: CloudChapter) {
        viewModel.openCloud(c)
    }
}
