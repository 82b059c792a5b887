/*
 * Draws four navigation items in a fixed order: chat, emergency, compass and settings. Each item
 * is marked selected when currentTab holds its tab, and its click handler writes that tab back
 * into currentTab. Because selection is recomputed from the same state the handlers write, a tap
 * moves the highlight on the next recomposition. Icons and labels come from shared singleton
 * composables, so only the selection and the handlers differ between items.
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer

/**
 * currentTab is the single source of truth for which item is highlighted.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun RowScope.DalveFenNavigationItems(
    currentTab: MutableState<BanuaTab>
) {
    // The click handlers are kept in this call's own composer slots, the way remember keeps
    // them.
    val `$composer` = currentComposer
    // Reading currentTab.value here subscribes this composition to tab changes; selected is
    // reassigned before each of the four items.
    var selected: Boolean = currentTab.value == BanuaTab.CHAT
    // Each click handler is remembered so recompositions reuse the same instance
    `$composer`.startReplaceGroup(0x754BC492)
    var remembered: Any? = `$composer`.rememberedValue()
    // Composer.Empty means this slot has never stored a value, so the handler is created once
    // and stored; later compositions get the stored instance back.
    if (remembered === Composer.Empty) {
        remembered = {
            currentTab.value = BanuaTab.CHAT
        }
        `$composer`.updateRememberedValue(remembered)
    }
    // The cast holds because only this group stores a value in this slot, and that value is
    // always this lambda.
    val onChatClick = remembered as () -> Unit
    `$composer`.endReplaceGroup()
    NavigationBarItem(selected = selected, onClick = onChatClick, icon = { Icon(Icons.AutoMirrored.Filled.Chat, null) }, label = { Text(BanuaTab.CHAT.label) })

    selected = currentTab.value == BanuaTab.EMERGENCY
    // Each item uses its own group key, which keeps the four remembered handlers in separate
    // slots.
    `$composer`.startReplaceGroup(0x754BF777)
    remembered = `$composer`.rememberedValue()
    if (remembered === Composer.Empty) {
        remembered = {
            currentTab.value = BanuaTab.EMERGENCY
        }
        `$composer`.updateRememberedValue(remembered)
    }
    val onEmergencyClick = remembered as () -> Unit
    `$composer`.endReplaceGroup()
    NavigationBarItem(selected = selected, onClick = onEmergencyClick, icon = { Icon(Icons.Filled.Sos, null) }, label = { Text(BanuaTab.EMERGENCY.label) })

    // The compass item follows the same pattern, so a new tab needs its own group key, handler
    // and icon and label pair.
    selected = currentTab.value == BanuaTab.COMPASS
    `$composer`.startReplaceGroup(0x754C2A35)
    remembered = `$composer`.rememberedValue()
    if (remembered === Composer.Empty) {
        remembered = {
            currentTab.value = BanuaTab.COMPASS
        }
        `$composer`.updateRememberedValue(remembered)
    }
    val onCompassClick = remembered as () -> Unit
    `$composer`.endReplaceGroup()
    NavigationBarItem(selected = selected, onClick = onCompassClick, icon = { Icon(Icons.Filled.Explore, null) }, label = { Text(BanuaTab.COMPASS.label) })

    // Settings is the last item, so it sits at the end of the row.
    selected = currentTab.value == BanuaTab.SETTINGS
    `$composer`.startReplaceGroup(0x754C5C96)
    remembered = `$composer`.rememberedValue()
    if (remembered === Composer.Empty) {
        remembered = {
            currentTab.value = BanuaTab.SETTINGS
        }
        `$composer`.updateRememberedValue(remembered)
    }
    val onSettingsClick = remembered as () -> Unit
    `$composer`.endReplaceGroup()
    NavigationBarItem(selected = selected, onClick = onSettingsClick, icon = { Icon(Icons.Filled.Contacts, null) }, label = { Text(BanuaTab.SETTINGS.label) })
}
