/*
 * Composable wrapper that shows snackbars posted to the given host state wherever it is invoked.
 */
package cn.bravovan.classics.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class ClassicsAppSnackbarContent(
    private val snackbar: SnackbarHostState,
    ) {

    @Composable
    operator fun invoke() {

        SnackbarHost(snackbar)
    }
}
