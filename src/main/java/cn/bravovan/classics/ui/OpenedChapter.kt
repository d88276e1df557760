/*
 * Lists a chapter's voice versions, with their source endpoint and text revision.
 */
package cn.bravovan.classics.ui

import cn.bravovan.classics.core.PackageManifest

data class OpenedChapter(
    val options: List<PackageManifest>,
    val online: Boolean,
    val endpoint: String,
    val textRevision: String? = null,
)
