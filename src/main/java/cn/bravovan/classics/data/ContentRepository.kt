/*
 * Keeps installed audio packages in a "content" folder under the app's files directory, checks
 * each audio file by size and SHA-256, and reads catalog, manifests and text from an HTTPS content
 * endpoint. Installs and removals share one mutex and run on the IO dispatcher, so they never
 * overlap. resolve prefers the remote manifest and falls back to verified installed audio when the
 * endpoint is blank, answers 5xx or fails with an IOException. Every HTTP read in this class goes
 * through open and httpText, which do not follow redirects, accept only status 200 and cap the
 * body at 5,000,000 bytes.
 */
package cn.bravovan.classics.data

import android.content.Context
import cn.bravovan.classics.core.AudioAsset
import cn.bravovan.classics.core.AudioOriginPolicy
import cn.bravovan.classics.core.OfflineAudioPackage
import cn.bravovan.classics.core.PackageManifest
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Installs, verifies and fetches audio content packages. */
class ContentRepository(
    private val context: Context,
    internal val dao: StudyDao,
) {
    /**
     * mkdirs runs when the object is built, so the folder exists before any install or audioFile
     * lookup.
     */
    internal val root = File(context.filesDir, "content").apply { mkdirs() }
    /**
     * Only install and remove take this lock, so reads such as resolve or offlinePackage can run
     * while an install is in progress.
     */
    private val installMutex = Mutex()

    /**
     * Builds root/packageId/asset.path without checking either part.
     */
    fun audioFile(packageId: String, asset: AudioAsset) = File(File(root, packageId), asset.path)

    suspend fun install(
        manifest: PackageManifest,
        origin: String = "",
        textRevision: String? = null,
        fetch: suspend (AudioAsset, File) -> Unit,
    ): Unit = installMutex.withLock {
        // The lock is held for the whole IO block, so a second install waits until the first one's
        // fetch calls finish.
        withContext(Dispatchers.IO) {
            installPackage(manifest, origin, fetch, textRevision)
        }
    }

    /**
     * The cheap checks come first: a missing file or a wrong length returns false before any
     * hashing.
     */
    fun verify(file: File, asset: AudioAsset): Boolean = file.isFile &&
        file.length() == asset.sizeBytes &&
        MessageDigest.getInstance("SHA-256").apply {
            // The digest becomes lowercase hex, two characters per byte, and is compared exactly
            // with asset.sha256, so a hash stored in uppercase never matches.
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    update(buffer, 0, count)
                }
            }
        }.digest().joinToString("") { "%02x".format(it) } == asset.sha256

    suspend fun catalog(endpoint: String): List<CatalogItem> = withContext(Dispatchers.IO) {
        val result = mutableListOf<CatalogItem>()
        var cursor = 0
        while (true) {
            val page = contentJson.decodeFromString<List<CatalogItem>>(
                httpText(endpoint.url("api/v1/catalog?cursor=$cursor&limit=200")),
            )
            result += page
            // A full page of 200 means more may follow. For example, 450 entries load as pages of
            // 200, 200 and 50 at cursors 0, 200 and 400. When the total is a multiple of 200, one
            // extra empty page is fetched.
            if (page.size < 200) break
            cursor += page.size
            // Caps the total number of entries fetched across pages.
            require(cursor <= 100_000) { "书目过多，请使用在线搜索" }
        }
        // Duplicate ids across pages keep their first occurrence.
        result.distinctBy(CatalogItem::packageId)
    }

    suspend fun search(endpoint: String, query: String): List<CatalogItem> = withContext(Dispatchers.IO) {
        searchRemote(query, endpoint)
    }

    suspend fun library(endpoint: String, query: String? = null): List<CloudChapter> =
        withContext(Dispatchers.IO) {
            libraryRemote(query, endpoint)
        }

    suspend fun publishedText(endpoint: String, chapter: CloudChapter): PublishedText =
        withContext(Dispatchers.IO) {
            publishedTextRemote(chapter, endpoint)
        }

    suspend fun manifests(endpoint: String, chapter: CloudChapter): List<PackageManifest> =
        withContext(Dispatchers.IO) {
            manifestsRemote(chapter, endpoint)
        }

    suspend fun manifest(endpoint: String, id: String): PackageManifest = withContext(Dispatchers.IO) {
        manifestRemote(id, endpoint)
    }

    /** Returns the installed package with this id, or null. */
    suspend fun offlinePackage(id: String): OfflineAudioPackage? =
        dao.allPackages().find { it.id == id }?.let {
            contentJson.decodeFromString<OfflineAudioPackage>(it.audioJson)
        }

    suspend fun offlineOrigin(id: String): String =
        requireNotNull(dao.allPackages().find { it.id == id }?.origin) { "尚未下载该语音" }

    suspend fun resolve(id: String, endpoint: String): ResolvedContent = withContext(Dispatchers.IO) {
        val local = dao.allPackages().find { it.id == id }
        // A revoked local row blocks resolution even when the endpoint is reachable.
        require(local == null || !local.revoked) { "此版本已撤回，请选择其他内容" }
        when {
            // Without an endpoint only verified installed audio can be used.
            endpoint.isBlank() -> offlineContent(local, endpoint)
            else -> try {
                ResolvedContent(manifest(endpoint, id), textAvailable = true, endpoint = endpoint)
            } catch (exception: RemoteContentException) {
                // Client errors (below 500) are rethrown so they are not hidden by offline audio.
                // Only server errors fall back.
                if (exception.status < 500) throw exception
                offlineContent(local, endpoint)
            } catch (exception: IOException) {
                offlineContent(local, endpoint)
            }
        }
    }

    private fun offlineContent(local: PackageRow?, endpoint: String): ResolvedContent {
        require(local != null && AudioOriginPolicy.mayUseInstalled(local.origin, endpoint)) {
            "请连接云端书库，或先下载所选语音"
        }
        val offline = contentJson.decodeFromString<OfflineAudioPackage>(local.audioJson)
        val manifest = offline.toPracticeManifest()
        // Every asset is re-hashed on each offline resolve, and all stops at the first file that
        // fails.
        manifest.assets().all { asset -> verify(audioFile(manifest.packageId, asset), asset) }
            .let { complete -> require(complete) { "离线音频不完整，请联网后重新下载" } }
        // The endpoint reported is the row's origin, not the blank or failing endpoint that was
        // passed in.
        return ResolvedContent(manifest, textAvailable = false, endpoint = local.origin)
    }

    suspend fun reconcile(endpoint: String): Unit = withContext(Dispatchers.IO) {
        reconcileRemote(endpoint)
    }

    suspend fun isRevoked(id: String) = dao.allPackages().any { it.id == id && it.revoked }

    suspend fun download(
        endpoint: String,
        id: String,
        textRevision: String?,
        onProgress: (String) -> Unit,
    ): Unit = withContext(Dispatchers.IO) {
        downloadRemote(id, endpoint, textRevision, onProgress)
    }

    /**
     * Uses the same mutex as install, so a package is never removed in the middle of an install.
     */
    suspend fun remove(id: String): Boolean = installMutex.withLock {
        withContext(Dispatchers.IO) { removePackage(id) }
    }

    internal fun String.url(path: String): URL {
        val base = URL(trimEnd('/') + "/")
        require(base.protocol == "https") { "内容源须使用 HTTPS" }
        // Rejects endpoints that carry credentials, a query or a fragment.
        require(base.userInfo == null && base.query == null && base.ref == null) { "内容源地址无效" }
        return URL(base, path)
    }

    @JvmName("urlOf")
    internal fun url(endpoint: String, path: String): URL = endpoint.url(path)

    fun streamUrl(endpoint: String, id: String, asset: AudioAsset): URL {
        // The id is 1 to 120 characters. The path must be one mp3 file name with no '/' or '.', so
        // it stays a single URL segment.
        require(id.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,119}")) &&
            asset.path.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]*\\.mp3"))) { "音频地址无效" }
        return endpoint.url("api/v1/packages/$id/files/${asset.path}")
    }

    internal fun open(url: URL): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            // A 3xx reply is not followed. It reaches httpText as a non-200 code and becomes a
            // RemoteContentException.
            instanceFollowRedirects = false
        }

    internal fun httpText(url: URL): String {
        val connection = open(url)
        return try {
            // Reading responseCode can throw an IOException, which resolve treats as a reason to
            // fall back to offline audio.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw RemoteContentException(
                    connection.responseCode,
                    "云端服务暂不可用（${connection.responseCode}）",
                )
            }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The size is checked before writing, so a body over 5,000,000 bytes throws an
                    // IllegalArgumentException instead of growing the buffer.
                    require(output.size() + count <= 5_000_000) { "内容响应过大" }
                    output.write(buffer, 0, count)
                }
            }
            // The body is always decoded as UTF-8, whatever the response headers say.
            output.toString(Charsets.UTF_8.name())
        } finally {
            // Runs on success and on every thrown exception, so each connection is released.
            connection.disconnect()
        }
    }
}
