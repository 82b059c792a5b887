/*
 * Supplies the bottom navigation bar as a composable function object. Its items are drawn by
 * DalveFenNavigationItems, which shares the same currentTab state to show the selection and to
 * change it.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda

/**
 * currentTab is both read and written by the items, so a tap there recomposes everything that
 * reads it.
 */
internal class DalveFenNavigationBar(
    private val inActiveChatRoom: Boolean,
    private val currentTab: MutableState<BanuaTab>
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // The whole group is skipped when the low two changed bits equal 2 and the composer allows
        // skipping.
        if ((`$changed` and 0x3) == 0x2 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-76448314, `$changed`, -1, "id.dalvefen.app.ui.DalveFenRoot.<anonymous> (DalveFenScreens.kt:977)")
        // The bottom navigation is hidden while a chat room is open
        if (!inActiveChatRoom) NavigationBar(null, 0, 0, 0f, null, rememberComposableLambda(-1469260860, true, DalveFenNavigationItems(currentTab), `$composer`, 54), `$composer`, 196608, 31)
        if (isTraceInProgress()) traceEventEnd()
    }
}
