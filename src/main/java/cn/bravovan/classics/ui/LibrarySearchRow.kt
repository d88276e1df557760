/*
 * Draws the action row under the search field: one button refreshes the catalog or searches online
 * depending on whether the shared query is blank, and a clear button appears only while the query
 * has non-blank text.
 */
package cn.bravovan.classics.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.LibrarySearchRow(
    model: ClassicsViewModel,
    query: MutableState<String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty query reloads the catalog, otherwise it searches online.
        TextButton(onClick = {
            if (query.value.isBlank()) {
                model.refreshCatalog()
            } else {
                model.searchOnline(query.value)
            }
        }) { LibraryRefreshButtonLabel(query) }
        // A query of only spaces counts as blank, so it hides this button; clearing empties the
        // query before refreshing, which returns the field and both labels to the blank state.
        if (query.value.isBlank().not()) {
            TextButton(onClick = {
                query.value = ""
                model.refreshCatalog()
            }) { Text("清空") }
        }
    }
}
