/*
 * Draws four navigation items in a fixed order: chat, emergency, compass and settings. Each item
 * is marked selected when currentTab holds its tab, and its click handler writes that tab back
 * into currentTab. Because selection is recomputed from the same state the handlers write, a tap
 * moves the highlight on the next recomposition. Each item has its own icon, and its label is the
 * tab's label, so only the selection and the handlers differ between items.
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
    // Reading currentTab.value here subscribes this composition to tab changes; selected is
    // reassigned before each of the four items.
    var selected: Boolean = currentTab.value == BanuaTab.CHAT
    // Each click handler is remembered so recompositions reuse the same instance
    val onChatClick = remember(currentTab) {
        {
            currentTab.value = BanuaTab.CHAT
        }
    }
    NavigationBarItem(selected = selected, onClick = onChatClick, icon = { Icon(Icons.AutoMirrored.Filled.Chat, null) }, label = { Text(BanuaTab.CHAT.label) })

    selected = currentTab.value == BanuaTab.EMERGENCY
    val onEmergencyClick = remember(currentTab) {
        {
            currentTab.value = BanuaTab.EMERGENCY
        }
    }
    NavigationBarItem(selected = selected, onClick = onEmergencyClick, icon = { Icon(Icons.Filled.Sos, null) }, label = { Text(BanuaTab.EMERGENCY.label) })

    // The compass item follows the same pattern, so a new tab needs its own handler and icon
    // and label pair.
    selected = currentTab.value == BanuaTab.COMPASS
    val onCompassClick = remember(currentTab) {
        {
            currentTab.value = BanuaTab.COMPASS
        }
    }
    NavigationBarItem(selected = selected, onClick = onCompassClick, icon = { Icon(Icons.Filled.Explore, null) }, label = { Text(BanuaTab.COMPASS.label) })

    // Settings is the last item, so it sits at the end of the row.
    selected = currentTab.value == BanuaTab.SETTINGS
    val onSettingsClick = remember(currentTab) {
        {
            currentTab.value = BanuaTab.SETTINGS
        }
    }
    NavigationBarItem(selected = selected, onClick = onSettingsClick, icon = { Icon(Icons.Filled.Contacts, null) }, label = { Text(BanuaTab.SETTINGS.label) })
}
