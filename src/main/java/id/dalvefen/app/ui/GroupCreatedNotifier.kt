/*
 * Passes a new group's id, unchanged, to the supplied callback.
 */
package id.dalvefen.app.ui

internal fun notifyGroupCreated(onCreated: (String) -> Unit, groupId: String) {
    onCreated(groupId)
}
