/*
 * When an open-chat event is pending, selects the chat tab, then clears the event through the view
 * model.
 */
package id.dalvefen.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun clearOpenChatTab(vm: DalveFenViewModel, openChatEvent: State<String?>, currentTab: MutableState<BanuaTab>) {
        if (openChatEvent.value != null) {
            currentTab.value = BanuaTab.CHAT
            vm.clearOpenChatEvent()
        }
    }
