/*
 * Location auto-response needs the global opt-in plus a known requester contact whose
 * allowAutoLocation is set. A null contact always denies.
 */
package id.dalvefen.app.location

import id.dalvefen.app.data.local.ContactEntity

/**
 * Aturan kapan auto-respond lokasi diizinkan:
 * hanya bila opt-in global aktif dan kontak peminta mengizinkan lokasi otomatis.
 */
object LocationPrivacyPolicy {
    fun shouldAutoRespond(globalOptInEnabled: Boolean, requesterContact: ContactEntity?): Boolean {
        if (!globalOptInEnabled) return false
        if (requesterContact == null) return false
        return requesterContact.allowAutoLocation
    }
}
