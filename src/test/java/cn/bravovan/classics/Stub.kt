package cn.bravovan.classics

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import cn.bravovan.classics.ui.preferences
import java.io.File
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** The cloud library stand-in that Maven starts for the tests (stubs/CloudLibraryStub.java). */
object Stub {
    val endpoint: String = System.getProperty("stub.endpoint", "https://localhost:8443")
    val data = File(System.getProperty("stub.data", "target/stub/data"))

    init {
        val url = URL(endpoint)
        val deadline = System.currentTimeMillis() + 120_000
        while (runCatching { Socket(url.host, url.port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "the cloud library stand-in did not start" }
            Thread.sleep(200)
        }
    }

    val app: ClassicsApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * A new process of the app: the view-model factory and the settings store that a previous
     * test's process kept in static fields go.
     */
    fun newProcess() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val delegate = Class.forName("cn.bravovan.classics.ui.ClassicsViewModelKt").getDeclaredField("preferences\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }

    /** Starts a new process and points its endpoint setting at the stand-in, as the settings screen would save it. */
    fun connect(value: String = endpoint) = runBlocking {
        newProcess()
        app.preferences.edit { it[stringPreferencesKey("endpoint")] = value }
    }

    /** Sets the package's withdrawn flag in the stand-in's data. */
    fun withdraw(packageId: String, withdrawn: Boolean = true) {
        val flag = data.walk().first { it.name == packageId }.resolve("withdrawn")
        if (withdrawn) flag.createNewFile() else flag.delete()
    }
}

/** Runs the main looper until [done] holds, as the device would while background work finishes. */
fun awaitUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
}
