/*
 * Drives the view model's library actions against a library served over HTTPS: saving the
 * endpoint, refreshing and searching the catalog, opening chapters, and downloading, withdrawing
 * and deleting voice packages. Each test checks the message an action leaves and the files or
 * database rows it changes. Before each test a new model is built after Stub.connect, its database
 * flows are kept collected through observe, and nothing runs until the catalog has loaded. The act
 * helper clears the message, runs one action and waits until the model is neither busy nor
 * downloading. After each test the model's scope is cancelled, withdraw is called with false for
 * the package, and served files renamed to .hidden get their names back, so no test depends on
 * another's leftovers.
 */
package cn.bravovan.classics

import androidx.lifecycle.viewModelScope
import cn.bravovan.classics.core.PracticeMode
import cn.bravovan.classics.core.PracticeSettings
import cn.bravovan.classics.data.CloudChapter
import cn.bravovan.classics.data.RemoteContentException
import cn.bravovan.classics.ui.ClassicsViewModel
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Keeps the model's database flows collected, as the screens do. */
fun ClassicsViewModel.observe() =
    listOf(packages, attempts, reviews, canResume).forEach { flow -> viewModelScope.launch { flow.collect {} } }

/** Runs one model action to its end and gives the message it left. */
fun ClassicsViewModel.act(action: ClassicsViewModel.() -> Unit): String? {
    // Clearing first means a null result shows that the action left no message, not that an
    // earlier one was still there.
    message.value = null
    action()
    // A download reports progress through message while downloading is non-null, so waiting on
    // both flags returns the action's final message rather than a progress line.
    awaitUntil { !busy.value && downloading.value == null }
    return message.value
}

/**
 * Every test starts from a connected library and a model whose catalog has loaded.
 */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest {
    /**
     * Chapter whose voices are tested; the other catalog chapter, xueer1, has no voice options and
     * opens as text.
     */
    private val voiced = "jing1"
    /**
     * One of the two voice packages of chapter jing1, and the one the tests download and withdraw.
     */
    private val qinglang = "daxue-jing1-qinglang"
    private lateinit var model: ClassicsViewModel

    @Before fun start() {
        Stub.connect()
        model = ClassicsViewModel(Stub.app)
        model.observe()
        // Most tests read model.catalog at once, so nothing may run before the first catalog load
        // ends.
        awaitUntil { model.catalogLoaded.value }
    }

    @After fun restore() {
        // Work of this test's model must not run on in the next test.
        model.viewModelScope.cancel()
        // Undoes the withdrawal done in withdrawnPackagesAreRevokedAndRefusedAtStart, so the next
        // test finds the voice listed again.
        Stub.withdraw(qinglang, false)
        // Gives back its name to any served file hidden by adding .hidden, as the fallback test
        // does with s1.mp3.
        Stub.data.walk().filter { it.name.endsWith(".hidden") }.forEach { it.renameTo(File(it.path.removeSuffix(".hidden"))) }
    }

    /**
     * Uses first, which throws NoSuchElementException if a search has filtered the chapter out of
     * the catalog.
     */
    private fun chapter(id: String) = model.catalog.value.first { it.chapterId == id }

    private fun download(packageId: String = qinglang): String? {
        val chapter = chapter(voiced)
        // Passes the chapter's text revision with the voice, and returns either the success
        // message or the failure text.
        return model.act { download(chapter.voices.first { it.packageId == packageId }, chapter.textRevision) }
    }

    @Test fun savingTheEndpointRefusesBlankAndPlainHttp() {
        // A blank address and a plain http address get the same refusal.
        assertEquals("请填写云端 HTTPS 地址", model.act { saveEndpoint(" ") })
        assertEquals("请填写云端 HTTPS 地址", model.act { saveEndpoint(Stub.endpoint.replace("https", "http")) })
        // A trailing slash is accepted, and the catalog is then loaded from the saved endpoint.
        assertEquals("云端书库已连接", model.act { saveEndpoint(Stub.endpoint + "/") })
        assertEquals(listOf("jing1", "xueer1"), model.catalog.value.map { it.chapterId })
    }

    @Test fun libraryRefreshesSearchesAndClears() {
        assertEquals("已更新云端书库", model.act { refreshCatalog() })
        // The spaces around the query are trimmed, and the result narrows the catalog to the one
        // match.
        assertEquals("找到 1 篇云端内容", model.act { searchOnline(" 学而 ") })
        assertEquals(listOf("xueer1"), model.catalog.value.map { it.chapterId })
        assertEquals("找到 1 篇云端内容", model.act { searchOnline("知止而后有定") })
        // 101 characters is one over the limit of 100.
        assertEquals("搜索不能超过 100 个字符", model.act { searchOnline("学".repeat(101)) })
        // Refreshing lifts the search filter and brings both chapters back.
        model.act { refreshCatalog() }
        assertEquals(2, model.catalog.value.size)
        // The package catalog and its search list the voices.
        runBlocking {
            // The package catalog lists one entry per voice, with the other voice of jing1 before
            // qinglang.
            assertEquals(listOf("daxue-jing1-chenwen", qinglang), Stub.app.content.catalog(Stub.endpoint).map { it.packageId })
            // Package search finds both voices for a phrase of jing1 but nothing for xueer1, which
            // has no voice packages.
            assertEquals(2, Stub.app.content.search(Stub.endpoint, "知止").size)
            assertTrue(Stub.app.content.search(Stub.endpoint, "学而").isEmpty())
        }
    }

    @Test fun openingAChapterGivesItsVoicesOrItsText() {
        // A chapter with voices opens its voice options instead of its text.
        model.act { openCloud(chapter(voiced)) }
        val opened = model.opened.value!!
        assertEquals(listOf("daxue-jing1-chenwen", qinglang), opened.options.map { it.packageId })
        assertTrue(opened.online)
        // The opened entry carries the chapter's text revision, the same value download is given.
        assertEquals(chapter(voiced).textRevision, opened.textRevision)
        // A chapter without voices sets nothing in opened and fills reading with its sentences.
        model.act { openCloud(chapter("xueer1")) }
        assertNull(model.opened.value)
        assertEquals(listOf("子曰：学而时习之，不亦说乎？", "有朋自远方来，不亦乐乎？", "人不知而不愠，不亦君子乎？"), model.reading.value!!.text.sentences.map { it.text })
        // Closing also clears reading.
        model.closeOpened()
        assertNull(model.reading.value)
    }

    @Test fun downloadInstallsVerifiedAudioThenListsOpensAndDeletesIt() {
        val seen = mutableListOf<String?>()
        // Collects every message value, because the final message replaces the progress messages
        // before act returns.
        model.viewModelScope.launch { model.message.collect { seen += it } }
        assertEquals("音频已下载；离线听背时不显示经文原文", download())
        assertTrue("progress names the files", seen.any { it.orEmpty().endsWith(".mp3") })
        // packages comes from a database flow, which may update after act has returned.
        awaitUntil { model.packages.value.isNotEmpty() }
        val installed = model.packages.value.single()
        assertEquals(qinglang, installed.packageId)
        // Every installed asset passes verify against its own manifest entry.
        installed.assets().forEach { assertTrue(Stub.app.content.verify(Stub.app.content.audioFile(qinglang, it), it)) }
        // Opening an installed package gives an entry that is not marked online.
        model.openOffline(installed)
        assertFalse(model.opened.value!!.online)
        assertEquals("已删除音频，学习记录保留", model.act { remove(installed) })
        awaitUntil { model.packages.value.isEmpty() }
        // Removal deletes the package's directory under the content root.
        assertFalse(File(Stub.app.content.root, qinglang).exists())
    }

    @Test fun downloadResumesFromAPartFileAndIsOneAtATime() {
        // The first sentence's asset path is both the server file's relative path and the text of
        // the failure message.
        val manifest = runBlocking { Stub.app.content.manifest(Stub.endpoint, qinglang) }
        val asset = manifest.sentences[0].audio
        val source = Stub.data.resolve("$voiced/$qinglang/${asset.path}").readBytes()
        // The .part file sits beside the installed audio path; its directory is made because
        // nothing is installed yet.
        val part = File(Stub.app.content.audioFile(qinglang, asset).path + ".part").apply { parentFile!!.mkdirs() }
        // A part whose kept bytes are wrong shows that the rest was appended to it, not fetched anew.
        part.writeBytes(ByteArray(100))
        // 100 zero bytes followed by the fetched rest fail verification, and the message is the
        // failing asset's path.
        assertEquals(asset.path, download())
        // With the first 100 real bytes kept, the appended rest makes a file that verifies.
        part.writeBytes(source.copyOf(100))
        assertEquals("音频已下载；离线听背时不显示经文原文", download())
        assertTrue(Stub.app.content.verify(Stub.app.content.audioFile(qinglang, asset), asset))

        val chapter = chapter(voiced)
        // The second download is refused at once, so the message is read without waiting.
        model.download(chapter.voices[0], chapter.textRevision)
        model.download(chapter.voices[1], chapter.textRevision)
        assertEquals("已有下载任务，请先等待或取消", model.message.value)
        // After cancelling, downloading returns to null and the message reports the pause.
        model.cancelDownload()
        awaitUntil { model.downloading.value == null }
        assertEquals("下载已暂停，重试时继续", model.message.value)
    }

    @Test fun withdrawnPackagesAreRevokedAndRefusedAtStart() {
        download()
        // A withdrawal on the server reaches the app only through a catalog refresh.
        Stub.withdraw(qinglang)
        model.act { refreshCatalog() }
        // revoked is filled asynchronously after the refresh.
        awaitUntil { qinglang in model.revoked.value }
        // The withdrawn voice leaves the chapter's list, while the installed copy stays in
        // packages.
        assertEquals(listOf("daxue-jing1-chenwen"), chapter(voiced).voices.map { it.packageId })
        awaitUntil { model.packages.value.isNotEmpty() }
        val manifest = model.packages.value.single()
        // Starting practice from the installed but revoked package is refused.
        assertEquals("此内容已撤回，请下载其他版本", model.act { start(manifest, PracticeSettings(), PracticeMode.LEARN, 0) })
    }

    @Test fun resolveFallsBackToInstalledAudioOnlyOnServerAndNetworkFailures() = runBlocking {
        val content = Stub.app.content
        download()
        // With the server reachable and every file served, the resolved package has its text.
        assertTrue(content.resolve(qinglang, Stub.endpoint).textAvailable)
        // Hiding one served clip makes the online path fail, so resolve falls back to the
        // installed copy: no text, but still the library's endpoint.
        val hidden = Stub.data.resolve("$voiced/$qinglang/s1.mp3")
        hidden.renameTo(File(hidden.path + ".hidden"))
        val fallback = content.resolve(qinglang, Stub.endpoint)
        assertFalse(fallback.textAvailable)
        assertEquals(Stub.endpoint, fallback.endpoint)
        // A package that is neither served nor installed has nothing to fall back on, so the
        // server's 404 reaches the caller.
        assertEquals(404, assertThrows(RemoteContentException::class.java) { runBlocking { content.resolve("missing", Stub.endpoint) } }.status)
        // Installed audio is only used for the library it came from.
        assertEquals("请连接云端书库，或先下载所选语音", assertThrows(IllegalArgumentException::class.java) { runBlocking { content.resolve(qinglang, "https://localhost:1") } }.message)
        // Deleting one installed clip leaves the offline package incomplete; with an empty
        // endpoint resolve goes straight to that copy.
        content.audioFile(qinglang, content.offlinePackage(qinglang)!!.sentences[1].audio).delete()
        assertEquals("离线音频不完整，请联网后重新下载", assertThrows(IllegalArgumentException::class.java) { runBlocking { content.resolve(qinglang, "") } }.message)
    }

    @Test fun contentChecksRefuseMismatchedAnswers() = runBlocking {
        val content = Stub.app.content
        val chapter = chapter(voiced)
        // A chapter listing only one voice no longer matches what the server lists, so manifests
        // refuses it.
        val oneVoice: CloudChapter = chapter.copy(voices = chapter.voices.take(1))
        assertEquals("云端语音与正文不匹配", assertThrows(IllegalArgumentException::class.java) { runBlocking { content.manifests(Stub.endpoint, oneVoice) } }.message)
        // Asking for xueer1 with jing1's text revision gets a 404 from the server.
        assertEquals(404, assertThrows(RemoteContentException::class.java) { runBlocking { content.publishedText(Stub.endpoint, chapter.copy(chapterId = "xueer1")) } }.status)
        download()
        // The same package from another library address is refused.
        val other = Stub.endpoint.replace("localhost", "127.0.0.1")
        assertEquals("该音频包已来自另一书库，请先删除旧版", assertThrows(IllegalArgumentException::class.java) { runBlocking { content.download(other, qinglang, chapter.textRevision) {} } }.message)
        // The other voice's raw manifest is fetched so that it can be served in place of
        // qinglang's.
        val manifestJson = content.httpText(content.url(Stub.endpoint, "api/v1/packages/daxue-jing1-chenwen/manifest"))
        serving(manifestJson) { endpoint ->
            assertEquals("云端音频版本不匹配", assertThrows(IllegalArgumentException::class.java) { runBlocking { content.manifest(endpoint, qinglang) } }.message)
            // download checks the manifest as well, with its own message.
            assertEquals("下载清单不匹配", assertThrows(IllegalArgumentException::class.java) { runBlocking { content.download(endpoint, qinglang, null) {} } }.message)
        }
        // Each repeat adds 4 characters, so the body is 1,700,000 × 4 + 5 = 6,800,005 characters,
        // more than the content layer accepts.
        serving("[" + "\"x\",".repeat(1_700_000) + "\"x\"]") { endpoint ->
            assertEquals("内容响应过大", assertThrows(IllegalArgumentException::class.java) { runBlocking { content.library(endpoint) } }.message)
        }
    }

    /** A library server that answers every request with [body], over the stand-in's certificate. */
    private fun serving(body: String, use: (String) -> Unit) {
        // Loads the PKCS12 key store stub.p12 from beside Stub.data so the server can present its
        // certificate.
        val keys = KeyStore.getInstance("PKCS12").apply { Stub.data.resolveSibling("stub.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            // Only key managers are given; the null trust managers and random source leave the JDK
            // defaults.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
        }
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        // Every path gets the same body with status 200 and its exact byte length.
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // stop(0) in finally frees the port even when an assertion inside use fails.
        try { use("https://localhost:${server.address.port}") } finally { server.stop(0) }
    }
}
