/*
 * Turns scanned QR text into a stored group or contact, syncs contacts to the server, and reports
 * each outcome through the status banner. Group payloads are recognised by a prefix, and
 * everything else is decoded as a contact payload; any decoding failure stops the work before
 * storage.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.data.local.ContactEntity

internal suspend fun pairContactFromQrPayload(rawQr: String, model: DalveFenViewModel) {
    val trimmed = rawQr.trim()
    if (trimmed.startsWith("GRP1|")) {
        // The prefix test uses the trimmed text, but the decoder receives the untrimmed string.
        val group = QrPairingHelper.decodeGroupPayload(rawQr)
        if (group == null) {
            model._statusBanner.value = "Payload QR Grup NexHop Chat tidak valid"
            return
        }
        model.db.groupDao().upsert(group)
        model.syncContactsToServer()
        model._statusBanner.value = "Grup '${group.name}' berhasil ditambahkan via QR"
        return
    }
    val payload = QrPairingHelper.decodePayload(rawQr)
    if (payload == null) {
        model._statusBanner.value = "Payload QR NexHop Chat tidak valid"
        return
    }
    // Rejects the device's own code, comparing user ids without regard to case, before anything is
    // stored.
    if (payload.userId.equals(model._identity.value.userId, ignoreCase = true)) {
        model._statusBanner.value = "QR ini milik perangkat Anda sendiri"
        return
    }
    // A blank username falls back to the user id, and the mesh id is resolved from the user id
    // plus the payload's mesh id.
    val contact = ContactEntity(
        userId = payload.userId,
        username = payload.username.ifBlank { payload.userId },
        displayName = payload.displayName,
        publicKeyB64 = payload.publicKeyB64,
        meshIdHex = CryptoManager.resolveMeshIdHex(payload.userId, payload.meshIdHex),
    )
    // Removes this id from the hidden contact ids, so a contact that was hidden before pairing
    // becomes visible again.
    model.prefs.hiddenContactIds = model.prefs.hiddenContactIds.minus(payload.userId)
    model.db.contactDao().upsert(contact)
    model.syncContactsToServer()
    // The display name falls back to the user id when it is blank.
    model._statusBanner.value =
        "Pairing QR offline berhasil: ${payload.displayName.ifBlank { payload.userId }} (${payload.userId})"
}
