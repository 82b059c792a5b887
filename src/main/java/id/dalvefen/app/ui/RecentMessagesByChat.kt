/*
 * Groups messages by chat in an insertion-ordered map, so chats keep the order in which they first
 * appear in the list.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.MessageEntity

// Keeps the first message of each chat; in decoy mode the chats in the set are left out.
internal suspend fun recentMessagesByChat(messages: List<MessageEntity>, mode: AppLockMode, lockedChatIds: Set<String>): LinkedHashMap<String, MessageEntity> {
    val map = LinkedHashMap<String, MessageEntity>()
    for (message in messages) {
        if (mode == AppLockMode.DECOY && lockedChatIds.contains(message.chatId)) continue
        // Only a chat's first message is stored; for chats a, b, a, the second a is skipped.
        if (!map.containsKey(message.chatId)) {
            map[message.chatId] = message
        }
    }
    return map
}
