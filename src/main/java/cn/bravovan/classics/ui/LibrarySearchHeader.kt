/*
 * Shows the cloud library title above a single-line search field bound to the shared query state,
 * so the search row reading that state recomposes as the user types.
 */
package cn.bravovan.classics.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.LibrarySearchHeader(query: MutableState<String>) {
    Text("云端书库", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
    // The field reads and writes query.value directly, so it also reflects changes made elsewhere,
    // such as the clear button setting it to empty.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("搜索") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
    )
}
