/*
 * Renders a home-screen card in a lazy list with a heading, counts of due review groups and
 * completed attempts, and one full-width button. The button's action depends on the saved and
 * playback states: if either is set, it resumes saved practice through the view model; otherwise
 * it opens the library. HomePageButtonLabel draws the label from the same two states.
 */
package cn.bravovan.classics.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.bravovan.classics.data.AttemptRow
import cn.bravovan.classics.playback.PlaybackView

class HomePageCard(
    private val availableDue: List<String>,
    private val attempts: List<AttemptRow>,
    private val saved: State<Boolean>,
    private val playback: State<PlaybackView>,
    private val model: ClassicsViewModel,
    private val onLibrary: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("今日听背", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${availableDue.size} 组待复习  ·  已完成 ${attempts.size} 次练习",
                    modifier = Modifier.padding(vertical = 12.dp),
                )
                // The lambda reads saved.value and playback.value when the click happens, so it
                // uses the current state, not the state from composition.
                Button(
                    onClick = { if (saved.value || playback.value.active) model.resumeSaved() else onLibrary() },
                    modifier = Modifier.fillMaxWidth(),
                ) { HomePageButtonLabel(saved, playback) }
            }
        }
    }
}
