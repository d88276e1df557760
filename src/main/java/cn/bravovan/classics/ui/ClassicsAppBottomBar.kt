/*
 * Renders the app's bottom area as a column, with an optional tappable mini player above the
 * navigation bar. The mini player shows only while playback is active and the shared player-open
 * flag is false. That same flag is passed to the tab content.
 */
package cn.bravovan.classics.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.bravovan.classics.playback.PlaybackView

internal class ClassicsAppBottomBar(
    private val playerOpen: MutableState<Boolean>,
    private val playback: State<PlaybackView>,
    private val model: ClassicsViewModel,
    private val tab: MutableIntState,
    ) {

    @Composable
    operator fun invoke() {

        Column {
        // Mini player bar, shown while playback is active and the full player is closed.
        if (playback.value.active && !playerOpen.value) {
            // A tap sets the shared flag to true, so the condition above fails and this bar drops
            // out on the next recomposition.
            Surface(Modifier.fillMaxWidth().clickable { playerOpen.value = true }, tonalElevation = 3.dp) { PlaybackSurfaceContent(model, playback) }
        }
        NavigationBar { NavigationTabsContent(tab, playerOpen) }
        }
    }
}
