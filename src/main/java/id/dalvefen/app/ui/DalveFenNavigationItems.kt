/*
 * Draws four navigation items in a fixed order: chat, emergency, compass and settings. Each item
 * is marked selected when currentTab holds its tab, and its click handler writes that tab back
 * into currentTab. Because selection is recomputed from the same state the handlers write, a tap
 * moves the highlight on the next recomposition. Only the icon, the label and the handler differ
 * between items.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * currentTab is the single source of truth for which item is highlighted.
 */
@Composable
internal fun RowScope.DalveFenNavigationItems(
    currentTab: MutableState<BanuaTab>
) {
    // Reading currentTab.value here subscribes this composition to tab changes; each item's
    // click handler is remembered so recompositions reuse the same instance.
    for ((tab, icon) in listOf(
        BanuaTab.CHAT to Icons.AutoMirrored.Filled.Chat,
        BanuaTab.EMERGENCY to Icons.Filled.Sos,
        BanuaTab.COMPASS to Icons.Filled.Explore,
        BanuaTab.SETTINGS to Icons.Filled.Contacts,
    )) {
        val onClick = remember(tab) { { currentTab.value = tab } }
        NavigationBarItem(selected = currentTab.value == tab, onClick = onClick, icon = { Icon(icon, null) }, label = { Text(tab.label) })
    }
}
