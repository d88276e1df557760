/*
 * Fetches a chapter's text at the catalog's revision. It accepts the text only when chapter,
 * edition and revision all equal the requested entry.
 */
package cn.bravovan.classics.data

internal suspend fun ContentRepository.publishedTextRemote(
    chapter: CloudChapter,
    endpoint: String,
): PublishedText {
    require(chapter.chapterId.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,119}")))
    val response = httpText(
            url(endpoint, "api/v1/chapters/${chapter.chapterId}/text?revision=${chapter.textRevision}"),
        )
    val published = contentJson.decodeFromString<PublishedText>(response)
    // editionId is not sent in the URL, so this check is the only place it is compared.
    if (published.chapterId != chapter.chapterId ||
        published.editionId != chapter.editionId ||
        published.textRevision != chapter.textRevision
    ) {
        throw IllegalArgumentException("云端正文版本不匹配")
    }
    return published
}
