package cn.bravovan.classics.data

import kotlinx.serialization.Serializable

/**
 * 描述一个包的撤回状态。
 */
@Serializable
data class PackageStatus(
    val packageId: String,
    val withdrawn: Boolean,
)
