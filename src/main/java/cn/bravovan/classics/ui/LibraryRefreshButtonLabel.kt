/*
 * Labels the library button by the query: a blank query shows the refresh-catalog text, and any
 * other query shows the search-cloud text.
 */
package cn.bravovan.classics.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.LibraryRefreshButtonLabel(query: MutableState<String>) {
    Text(if (query.value.isBlank()) "刷新云端书库" else "搜索云端")
}
