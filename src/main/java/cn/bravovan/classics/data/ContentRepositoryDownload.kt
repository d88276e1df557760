/*
 * Downloads a package from a remote endpoint by fetching its manifest, checking that it matches
 * the requested id, and passing install a callback. The callback streams each asset's file into
 * the given destination and resumes a partial file with an HTTP Range request.
 */
package cn.bravovan.classics.data

import cn.bravovan.classics.core.PackageManifest
import java.io.FileOutputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun ContentRepository.downloadRemote(id: String, endpoint: String, textRevision: String?, onProgress: (String) -> Unit) {
    // The id goes into request paths below. It must be 1 to 120 letters, digits, underscores or
    // hyphens, and the first must be a letter or digit.
    require(id.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,119}")))
    val manifest = contentJson.decodeFromString(PackageManifest.serializer(), httpText(url(endpoint, "api/v1/packages/$id/manifest")))
    require(manifest.packageId == id) { "下载清单不匹配" }
    install(manifest, endpoint, textRevision) { asset, destination ->
        onProgress(asset.path)
        // Resume from an existing partial file that is still smaller than the expected size
        val resume = destination.takeIf { it.isFile && it.length() < asset.sizeBytes }?.length() ?: 0L
        val connection = open(url(endpoint, "api/v1/packages/$id/files/${asset.path}"))
        if (resume > 0L) connection.setRequestProperty("Range", "bytes=$resume-")
        try {
            val status = connection.responseCode
            require(status == 200 || status == 206) { "$status" }
            // Appending happens only for a 206 answer to a range request. A 200 means the whole
            // file was sent, so the destination is rewritten from zero.
            val append = status == 206 && resume > 0L
            // The reply must start exactly at the kept length: with resume 4096, Content-Range has
            // to begin "bytes 4096-", and a missing header also fails.
            if (append && connection.getHeaderField("Content-Range")?.startsWith("bytes $resume-") != true) throw IllegalArgumentException("断点下载响应无效")
            // The count starts at the kept bytes and is checked on each read, so a body larger
            // than asset.sizeBytes fails before the extra bytes are written; ensureActive stops
            // the loop on cancellation.
            connection.inputStream.use { input -> FileOutputStream(destination, append).use { output -> var written = if (append) resume else 0L; val buffer = ByteArray(16384); while (true) { currentCoroutineContext().ensureActive(); val size = input.read(buffer); if (size < 0) break; written += size; require(written <= asset.sizeBytes) { "下载文件超出清单大小" }; output.write(buffer, 0, size) } } }
        } finally { connection.disconnect() }
    }
}
