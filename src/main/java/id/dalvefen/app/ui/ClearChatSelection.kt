/*
 * Clears the selected chat by passing null to selectChat.
 */
package id.dalvefen.app.ui

internal fun DalveFenViewModel.clearChatSelection() {
    selectChat(null)
}
