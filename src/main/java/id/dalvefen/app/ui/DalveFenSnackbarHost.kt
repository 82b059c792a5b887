/*
 * Shows snackbars for the root screen by handing the shared SnackbarHostState to a material
 * SnackbarHost.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/**
 * The host state is owned by the caller, so snackbars requested through that same instance are
 * displayed here.
 */
@Composable
internal fun DalveFenSnackbarHost(
    snackbarHostState: SnackbarHostState
) {
    // The host only renders; queuing and dismissing are driven through snackbarHostState.
    SnackbarHost(snackbarHostState)
}
