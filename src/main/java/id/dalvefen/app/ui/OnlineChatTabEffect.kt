/*
 * Suspending effect that acts only in decoy mode: it reads the selected chat id once and, if that
 * id is in the locked set, clears the selection via vm.selectChat(null).
 */
package id.dalvefen.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class OnlineChatTabEffect(
    private val decoyMode: Boolean,
    private val vm: DalveFenViewModel,
    private val selectedChatId: State<String?>,
    private val lockedChatIds: State<Set<String>>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // In decoy mode, close the selected chat if it is locked
        if (decoyMode) {
            val sel = selectedChatId.value
            if (sel != null && sel in lockedChatIds.value) vm.selectChat(null)
        }
    }
}
