/*
 * Shows a small muted note. It gives the number of older-version practice records and says that
 * choosing the matching text again lets them continue.
 */
package cn.bravovan.classics.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class OlderVersionNote(private val olderVersionCount: Int) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "另有 $olderVersionCount 组旧版练习记录；重新选择对应经文后可继续。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
