package id.dalvefen.app.ui

import id.dalvefen.app.data.local.ChatUnreadCount

// Unread counts of chats hidden in decoy mode are left out.
internal fun unreadCountsByChat(list: List<ChatUnreadCount>, mode: AppLockMode, decoyChats: Set<String>): Map<String, Int> =
    list
        .filterNot { mode == AppLockMode.DECOY && it.chatId in decoyChats }
        .associate { it.chatId to it.unreadCount }
