/*
 * Shows snackbars for the root screen by handing the shared SnackbarHostState to a material
 * SnackbarHost.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * The host state is owned by the caller, so snackbars requested through that same instance are
 * displayed here.
 */
internal class DalveFenSnackbarHost(
    private val snackbarHostState: SnackbarHostState
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // The group is skipped when the low two changed bits equal 2 and skipping is allowed.
        if ((`$changed` and 0x3) == 0x2 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-491775131, `$changed`, -1, "id.dalvefen.app.ui.DalveFenRoot.<anonymous> (DalveFenScreens.kt:905)")
        // The host only renders; queuing and dismissing are driven through snackbarHostState.
        SnackbarHost(snackbarHostState, null, null, `$composer`, 0x6, 0x6)
        if (isTraceInProgress()) traceEventEnd()
    }
}
