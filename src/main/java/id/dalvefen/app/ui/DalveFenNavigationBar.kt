/*
 * Supplies the bottom navigation bar as a composable. Its items are drawn by
 * DalveFenNavigationItems, which shares the same currentTab state to show the selection and to
 * change it.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * currentTab is both read and written by the items, so a tap there recomposes everything that
 * reads it.
 */
@Composable
internal fun DalveFenNavigationBar(
    inActiveChatRoom: Boolean,
    currentTab: MutableState<BanuaTab>
) {
    // The bottom navigation is hidden while a chat room is open
    if (!inActiveChatRoom) NavigationBar { DalveFenNavigationItems(currentTab) }
}
