/*
 * Teks menu obrolan yang dipakai bersama oleh beberapa layar.
 */
package id.dalvefen.app.ui

/**
 * Every member is a compile-time constant, inlined at each use site, so a changed label reaches
 * callers only once they are recompiled.
 */
internal object Strings {
    const val checkOnline = "Cek Online"
    const val checkConnected = "Cek Konek (Mesh)"
    const val comboCheckAll = "Cek Online + Konek"
    const val sendMyLocation = "Kirim Lokasi Saya"
    const val qrCodeGroup = "QR Code Grup"
    const val restoreSound = "Pulihkan Suara"
    const val muteChat = "Bisukan Obrolan"
    const val deleteChatTitle = "Hapus Obrolan"
    const val clearChatSubtitle = "Semua pesan di obrolan ini dihapus dari perangkat"
}
