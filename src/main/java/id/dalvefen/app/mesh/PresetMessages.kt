/*
 * The preset menu's entries: the one-tap emergency quick actions, each turned into a preset the
 * same way ui/SendQuickAction.kt does (message type as code, text, priority).
 */
package id.dalvefen.app.mesh

object PresetMessages {
    val all: List<PresetMessageItem> =
        EmergencyQuickActions.all.map { PresetMessageItem(it.msgType, it.text, it.priority) }
}
