/*
 * Writes the exported learning data for the given settings to the chosen document, off the main
 * thread.
 */
package cn.bravovan.classics.ui

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ClassicsViewModel.exportBackup(
    uri: Uri,
    settings: Map<String, String>,
) = withContext(Dispatchers.IO) {
    // A null stream becomes IllegalArgumentException with this message.
    val stream = requireNotNull(
        app.contentResolver.openOutputStream(uri),
    ) { "无法写入备份" }
    stream.bufferedWriter().use { writer ->
        writer.write(app.learning.export(settings))
    }
}
