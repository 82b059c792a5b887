/*
 * Returns the chat id, lock mode and locked chat set unchanged inside one Triple.
 */
package id.dalvefen.app.ui

internal suspend fun selectedChatInputs(chatId: String?, mode: AppLockMode, lockedChatIds: Set<String>): Triple<String?, AppLockMode, Set<String>> {
    return Triple(chatId, mode, lockedChatIds)
}
