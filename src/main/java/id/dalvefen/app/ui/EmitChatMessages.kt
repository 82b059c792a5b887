/*
 * Emits the open chat's messages, or an empty list when no chat is selected or decoy mode hides
 * it.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.MessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

// Chats hidden while the decoy lock mode is active yield no messages.
internal suspend fun DalveFenViewModel.emitChatMessages(collector: FlowCollector<List<MessageEntity>>, triple: Triple<String?, AppLockMode, Set<String>>) {
    val (chatId, mode, decoyChats) = triple
    collector.emitAll(
        if (chatId == null || mode == AppLockMode.DECOY && chatId in decoyChats) {
            flowOf(emptyList())
        } else {
            db.messageDao().observeChat(chatId)
        }
    )
}
