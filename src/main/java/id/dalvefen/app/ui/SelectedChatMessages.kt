/*
 * Returns the string, lock mode and chat set unchanged inside one Triple.
 */
package id.dalvefen.app.ui

import kotlin.Triple

internal suspend fun selectedChatMessages(s: String?, mode: AppLockMode, set: Set<String>): Triple<String?, AppLockMode, Set<String>> {
    return Triple(s, mode, set)
}
