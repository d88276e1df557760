/*
 * Fetches one package's manifest by id and validates it. A response naming a different packageId
 * throws instead of being returned.
 */
package cn.bravovan.classics.data

import cn.bravovan.classics.core.PackageManifest

internal suspend fun ContentRepository.manifestRemote(
    id: String,
    endpoint: String,
): PackageManifest {
    require(id.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,119}")))
    val response = httpText(
            url(endpoint, "api/v1/packages/$id/manifest"),
        )
    val manifest = contentJson.decodeFromString<PackageManifest>(response)
    manifest.validate()
    if (manifest.packageId != id) throw IllegalArgumentException("云端音频版本不匹配")
    return manifest
}
