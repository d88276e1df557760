/*
 * Refreshes the withdrawal flags of stored packages from this endpoint, asking for their status in
 * batches of at most 100 ids.
 */
package cn.bravovan.classics.data

internal suspend fun ContentRepository.reconcileRemote(endpoint: String) {
    // Trimming makes "host/api/" and "host/api" give the same origin.
    val origin = endpoint.trimEnd('/')
    val packages = dao.allPackages().filter { it.origin == origin }
    packages.chunked(100).forEach { chunk ->
        val ids = chunk.joinToString(",") { it.id }
        val response = httpText(
                url(endpoint, "api/v1/package-status?ids=$ids"),
            )
        contentJson.decodeFromString<List<PackageStatus>>(response).forEach { status ->
            if (chunk.any { it.id == status.packageId }) {
                dao.markRevoked(status.packageId, origin, status.withdrawn)
            }
        }
    }
}
