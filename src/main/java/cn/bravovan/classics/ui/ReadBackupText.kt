/*
 * Reads a backup document as text, refusing anything over five million characters.
 */
package cn.bravovan.classics.ui

import android.net.Uri

internal fun ClassicsViewModel.readBackupText(uri: Uri): String {
    val stream = requireNotNull(app.contentResolver.openInputStream(uri)) { "无法读取备份" }
    return stream.bufferedReader().use { reader ->
        // One character beyond the limit, so an oversized backup can be detected.
        val buffer = CharArray(5_000_001)
        var count = 0
        // Reading stops at end of stream or when the buffer is full. A 5,000,000-character file
        // gives count 5,000,000 and passes, while a longer one fills all 5,000,001 slots and
        // fails.
        while (count < buffer.size) {
            val read = reader.read(buffer, count, buffer.size - count)
            if (read < 0) break
            count += read
        }
        require(count <= 5_000_000) { "备份过大" }
        String(buffer, 0, count)
    }
}
