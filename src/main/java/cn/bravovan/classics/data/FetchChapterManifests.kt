/*
 * Downloads the package manifests for one chapter edition and text revision, and rejects the whole
 * list if any manifest fails validation or is not one of the chapter's voices.
 */
package cn.bravovan.classics.data

import cn.bravovan.classics.core.PackageManifest

internal suspend fun ContentRepository.manifestsRemote(
    chapter: CloudChapter,
    endpoint: String,
): List<PackageManifest> {
    // Both ids are placed in the request URL, so each is limited to 1–120 letters, digits, '_' or
    // '-'.
    require(chapter.chapterId.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,119}")))
    require(chapter.editionId.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,119}")))
    val response = httpText(
            url(
                endpoint,
                "api/v1/chapters/${chapter.chapterId}/packages" +
                    "?editionId=${chapter.editionId}&revision=${chapter.textRevision}",
            ),
        )
    val manifests = contentJson.decodeFromString<List<PackageManifest>>(response)
    manifests.forEach { manifest ->
        manifest.validate()
        // Chapter, edition and package id must all agree with the catalog entry.
        val matchesCatalog = manifest.chapterId == chapter.chapterId &&
            manifest.editionId == chapter.editionId &&
            chapter.voices.any { it.packageId == manifest.packageId }
        if (!matchesCatalog) throw IllegalArgumentException("云端语音与正文不匹配")
    }
    return manifests
}
