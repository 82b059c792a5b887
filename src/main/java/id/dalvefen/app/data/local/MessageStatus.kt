package id.dalvefen.app.data.local

/** Values of MessageEntity.deliveryStatus (0 antri, 1 relay, 2 diterima, 3 dibaca). */
object MessageStatus {
    const val READ = 3
}
