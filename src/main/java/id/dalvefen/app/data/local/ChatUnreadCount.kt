package id.dalvefen.app.data.local

/** One row of MessageDao.observeUnreadCounts: a chat and its number of unread incoming messages. */
data class ChatUnreadCount(val chatId: String, val unreadCount: Int)
