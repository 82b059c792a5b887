package id.dalvefen.app.mesh

/** Pesan preset siap kirim: code juga menjadi msgType paket mesh. */
data class PresetMessageItem(
    val code: Int,
    val text: String,
    val priority: Int,
)
