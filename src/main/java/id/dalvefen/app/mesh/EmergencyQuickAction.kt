package id.dalvefen.app.mesh

/** Preset emergency message that can be sent with one action. */
data class EmergencyQuickAction(
    val id: String,
    val label: String,
    val text: String,
    val priority: Int,
    val msgType: Int,
    val critical: Boolean = false,
)
