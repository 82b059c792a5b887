package id.dalvefen.app.ui

import id.dalvefen.app.data.local.ChatUnreadCount

// Unread counts of chats hidden in decoy mode are left out.
internal fun unreadCountsByChat(unreadCounts: List<ChatUnreadCount>, mode: AppLockMode, lockedChatIds: Set<String>): Map<String, Int> =
    unreadCounts
        .filterNot { mode == AppLockMode.DECOY && it.chatId in lockedChatIds }
        .associate { it.chatId to it.unreadCount }
