/*
 * Searches the remote catalog. The trimmed query must be 1–100 characters and is URL-encoded as
 * UTF-8.
 */
package cn.bravovan.classics.data

import java.net.URLEncoder

internal suspend fun ContentRepository.searchRemote(query: String, endpoint: String): List<CatalogItem> {
    require(query.trim().length in 1..100) { "请输入 1～100 个搜索字符" }
    val encoded = URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
    return contentJson.decodeFromString(
        httpText(
            url(endpoint, "api/v1/search?q=$encoded"),
        ),
    )
}
