/*
 * Shows a pending status banner as a snackbar; showSnackbar suspends until it is dismissed, so the
 * banner is cleared afterwards.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State

suspend fun showStatusBanner(statusBanner: State<String?>, snackbarHostState: SnackbarHostState, vm: DalveFenViewModel) {
        statusBanner.value?.let {
            snackbarHostState.showSnackbar(it)
            vm.clearBanner()
        }
    }
