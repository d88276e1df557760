/*
 * Collects the remote chapter list, or search results for a keyword, one cursor page at a time. It
 * checks each text revision and drops duplicates.
 */
package cn.bravovan.classics.data

import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer

suspend fun ContentRepository.libraryRemote(query: String?, endpoint: String): List<CloudChapter> {
    // A null or blank query lists the whole library. Longer keywords are rejected.
    val keyword = query?.trim()?.takeIf { it.isNotEmpty() }?.also { require(it.length <= 100) { "搜索不能超过 100 个字符" } }
    val all = buildList {
        var cursor = 0
        while (true) {
            val path = keyword?.let { "api/v1/library/search?q=${URLEncoder.encode(it, "UTF-8")}&cursor=$cursor&limit=100" } ?: "api/v1/library?cursor=$cursor&limit=100"
            val page = contentJson.decodeFromString(ListSerializer(CloudChapter.serializer()), httpText(url(endpoint, path))).also { page -> page.forEach { require(it.textRevision.matches(Regex("[a-f0-9]{64}"))) { "云端文本版本无效" } } }
            addAll(page)
            // With pages of 100, 100 and 37, paging stops after the third; an exact multiple needs
            // one more, empty page.
            if (page.size < 100) break
            cursor += page.size
            require(cursor <= 100_000) { "书库内容过多，请缩小搜索范围" }
        }
    }
    // Entries with the same edition, chapter and revision keep their first occurrence.
    return all.distinctBy { "${it.editionId}|${it.chapterId}|${it.textRevision}" }
}
