/*
 * Draws four navigation items in a fixed order: chat, emergency, compass and settings. Each item
 * is marked selected when currentTab holds its tab, and its click handler writes that tab back
 * into currentTab. Because selection is recomputed from the same state the handlers write, a tap
 * moves the highlight on the next recomposition. Icons and labels come from shared singleton
 * composables, so only the selection and the handlers differ between items.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * currentTab is the single source of truth for which item is highlighted.
 */
internal class DalveFenNavigationItems(
    private val currentTab: MutableState<BanuaTab>
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // dirty starts from the caller's flags; when the rowScope slot (mask 0x6) is still
        // unknown, the composer compares rowScope with its last value and records 0x4 if it
        // changed or 0x2 if it did not.
        var dirty = `$changed`
        if ((dirty and 0x6) == 0) {
            dirty = dirty or if (`$composer`.changed(rowScope)) 0x4 else 0x2
        }
        // Skipping needs the masked flags to equal exactly 0x12, for example dirty 0x12 skips
        // while dirty 0x14 gives 0x10 and runs the body, so a changed rowScope always redraws.
        if ((dirty and 0x13) == 0x12 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-1469260860, dirty, -1, "id.dalvefen.app.ui.DalveFenRoot.<anonymous>.<anonymous> (DalveFenScreens.kt:979)")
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
        val chatIcon: Function2<Composer, Int, Unit> = `ComposableSingletons$DalveFenScreensKt`.`lambda-14`
        val chatLabel: Function2<Composer, Int, Unit> = `ComposableSingletons$DalveFenScreensKt`.`lambda-15`
        // dirty and 0xE forwards the rowScope change bits to NavigationBarItem so it can decide on
        // skipping in the same way.
        NavigationBarItem(rowScope, selected, onChatClick, chatIcon, null, false, chatLabel, false, null, null, `$composer`, 0x180D80 or (dirty and 0xE), 472)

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
        val emergencyIcon: Function2<Composer, Int, Unit> = `ComposableSingletons$DalveFenScreensKt`.`lambda-16`
        val emergencyLabel: Function2<Composer, Int, Unit> = `ComposableSingletons$DalveFenScreensKt`.`lambda-17`
        NavigationBarItem(rowScope, selected, onEmergencyClick, emergencyIcon, null, false, emergencyLabel, false, null, null, `$composer`, 0x180D80 or (dirty and 0xE), 472)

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
        val compassIcon: Function2<Composer, Int, Unit> = `ComposableSingletons$DalveFenScreensKt`.`lambda-18`
        val compassLabel: Function2<Composer, Int, Unit> = `ComposableSingletons$DalveFenScreensKt`.`lambda-19`
        NavigationBarItem(rowScope, selected, onCompassClick, compassIcon, null, false, compassLabel, false, null, null, `$composer`, 0x180D80 or (dirty and 0xE), 472)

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
        val settingsIcon: Function2<Composer, Int, Unit> = `ComposableSingletons$DalveFenScreensKt`.`lambda-20`
        val settingsLabel: Function2<Composer, Int, Unit> = `ComposableSingletons$DalveFenScreensKt`.`lambda-21`
        NavigationBarItem(rowScope, selected, onSettingsClick, settingsIcon, null, false, settingsLabel, false, null, null, `$composer`, 0x180D80 or (dirty and 0xE), 472)
        if (isTraceInProgress()) traceEventEnd()
    }
}
