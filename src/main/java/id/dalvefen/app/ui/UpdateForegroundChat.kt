/*
 * Tells the view model the selected chat id while the chat tab is shown, and null on any other
 * tab.
 */
package id.dalvefen.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

suspend fun updateForegroundChat(vm: DalveFenViewModel, currentTab: MutableState<BanuaTab>, selectedChatId: State<String?>) {
        vm.updateForegroundChatVisibility(
            if (currentTab.value == BanuaTab.CHAT) selectedChatId.value else null
        )
    }
