/*
 * Turns user actions for adding contacts and managing groups into background work on the local
 * database and the relay client. Each public action checks its input on the caller's thread, then
 * launches on viewModelScope with Dispatchers.IO. It writes through the DAOs, calls
 * syncContactsToServer, and reports back through a callback switched to Dispatchers.Main or
 * through the status banner flow. The identity flow is read at the start of the contact search and
 * group creation paths, so it must be assigned before they run.
 */
package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.IdentityPrefs
import id.dalvefen.app.network.RelayApiClient
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)
    private val prefs = IdentityPrefs(application)
    private val relay = RelayApiClient(application)
    /**
     * Being lateinit, reading identity or calling an action that reads it before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _identity: MutableStateFlow<LocalIdentity>
    val identity: StateFlow<LocalIdentity>
        get() = _identity.asStateFlow()

    /**
     * Caches the result of registerUser; it is only attempted while online, so a false result
     * means registration is tried again on the next search.
     */
    private var isRegisteredOnRelay: Boolean = false

    private val _statusBanner = MutableStateFlow<String?>(null)
    private val _selectedChatId = MutableStateFlow<String?>(null)

    /** Cari user di relay berdasarkan PIN, lalu simpan ke kontak */
    fun searchAndAddContactOnline(query: String, onSuccess: () -> Unit, onResult: (String) -> Unit) {
        // Trimming and uppercasing makes " ab3k9z" match "AB3K9Z"; the regex then needs exactly
        // six characters from A–Z and 2–9, so "AB1CDE" is rejected because 1 is outside that
        // range.
        val normalizedPin = query.trim().uppercase()
        if (normalizedPin.isBlank()) {
            onResult("Masukkan PIN 6 karakter teman")
            return
        }
        if (!Regex("[A-Z2-9]{6}").matches(normalizedPin)) {
            onResult("PIN harus terdiri dari 6 huruf/angka")
            return
        }
        val me = _identity.value
        // Rejects the user's own PIN before any network call; the same check is repeated
        // case-insensitively on the relay's answer.
        if (normalizedPin == me.userId.uppercase()) {
            onResult("Tidak bisa menambahkan PIN Anda sendiri sebagai teman")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Registration is tried before searching, and only once it has succeeded does the flag
            // stop further attempts.
            if (!isRegisteredOnRelay && isOnline.value) {
                isRegisteredOnRelay = relay.registerUser(me)
            }
            relay.searchUserResult(normalizedPin)
                .onSuccess { found ->
                    if (found == null) {
                        // A successful call returning null counts as not found; the text chosen
                        // depends on isOnline at that moment.
                        val msg = if (!isOnline.value) {
                            "Tidak ada koneksi internet. Gunakan Scan QR Offline untuk pairing."
                        } else {
                            "PIN '$normalizedPin' belum terdaftar. Periksa kembali PIN teman."
                        }
                        withContext(Dispatchers.Main) { onResult(msg) }
                        return@onSuccess
                    }
                    if (found.userId.equals(me.userId, ignoreCase = true)) {
                        withContext(Dispatchers.Main) { onResult("Tidak bisa menambahkan PIN Anda sendiri sebagai teman") }
                        return@onSuccess
                    }
                    // Mesh ID diturunkan dari userId bila relay tidak mengirimkannya
                    val meshHex = found.meshIdHex.ifBlank {
                        CryptoManager.deriveMeshId8BytesFromString(found.userId)
                            .joinToString("") { "%02x".format(it) }
                    }
                    val entity = ContactEntity(
                        userId = found.userId,
                        username = found.username,
                        displayName = found.displayName,
                        publicKeyB64 = found.publicKey,
                        meshIdHex = meshHex,
                        avatarB64 = found.avatarB64,
                        isOnline = false,
                    )
                    // Removing the id from the hidden set makes a previously hidden contact
                    // visible again; upsert replaces an existing row for the same contact.
                    prefs.setHiddenContactIds(prefs.getHiddenContactIds() - found.userId)
                    db.contactDao().upsert(entity)
                    syncContactsToServer()
                    withContext(Dispatchers.Main) {
                        onResult("${found.displayName.ifBlank { found.userId }} (PIN ${found.userId}) ditambahkan ke Daftar Teman")
                        onSuccess()
                    }
                }
                .onFailure {
                    withContext(Dispatchers.Main) {
                        onResult(
                            "Tidak bisa tersambung ke server.\n" +
                                "Aplikasi ini customize scara privat oleh Budi Contoh; bukan server publik.\n" +
                                "Gunakan Scan QR Offline untuk pairing darurat.",
                        )
                    }
                }
        }
    }

    /** Pairing offline via QR */
    fun pairContactFromQrPayload(rawQr: String) {
        viewModelScope.launch(Dispatchers.IO) {
            pairContactFromQrPayloadBody(rawQr)
        }
    }

    // ─── Grup ──────────────────────────────────────────────────────────────
    fun createGroup(name: String, memberUserIds: List<String>, onCreated: (String) -> Unit = {}) {
        val cleanName = name.trim()
        if (cleanName.isBlank()) { _statusBanner.value = "Nama grup tidak boleh kosong"; return }
        viewModelScope.launch(Dispatchers.IO) {
            val me = _identity.value
            // The id is "GRP-" plus the first four characters of a random UUID, uppercased, for
            // example "GRP-3F9A".
            val id = "GRP-" + java.util.UUID.randomUUID().toString().take(4).uppercase()
            // The creator is appended and duplicates dropped, so members ["B","A"] with own id "A"
            // stay ["B","A"], size 2.
            val allMembers = (memberUserIds + me.userId).distinct()
            val membersCsv = allMembers.joinToString(",")
            val entity = GroupEntity(
                groupId = id,
                name = cleanName,
                meshIdHex = CryptoManager.toHex(CryptoManager.deriveMeshId8BytesFromString(id)),
                membersCsv = membersCsv,
                groupKeyB64 = CryptoManager.encodeBase64(CryptoManager.newGroupKey()),
            )
            db.groupDao().upsert(entity)
            syncContactsToServer()
            // Kirim undangan grup ke semua anggota (kecuali diri sendiri)
            if (!isCrowdMode.value) {
                // The invite packs id, name, comma-separated members and the base64 group key,
                // separated by pipes.
                val invite = "GRP|$id|$cleanName|$membersCsv|${entity.groupKeyB64}"
                allMembers.filter { it != me.userId }.forEach { memberId ->
                    val c = db.contactDao().findByUserId(memberId) ?: return@forEach
                    // Each invite is encrypted separately with a key derived from the own private
                    // key and that member's public key.
                    val key = CryptoManager.derivePeerAes128Key(me.privateKeyB64, c.publicKeyB64)
                    val enc = CryptoManager.encryptAes128Gcm(invite.toByteArray(Charsets.UTF_8), key)
                    relay.sendEphemeralMessage(
                        messageUuid = "ginv_${UUID.randomUUID()}",
                        fromUserId = me.userId,
                        toUserId = c.userId,
                        encryptedPayloadB64 = CryptoManager.encodeBase64(enc),
                        messageType = "group_invite",
                    )
                }
            }
            // The caller gets the new id on the main thread before the banner is updated.
            withContext(Dispatchers.Main) { onCreated(id) }
            _statusBanner.value = "Grup '$cleanName' (${allMembers.size} anggota) dibuat"
        }
    }

    fun deleteGroup(groupId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            db.groupDao().deleteByGroupId(groupId)
            syncContactsToServer()
            // Clears the selection if the deleted group was open, so the selection never points at
            // a removed group.
            if (_selectedChatId.value == groupId) _selectedChatId.value = null
            _statusBanner.value = "Grup dihapus dari daftar lokal"
        }
    }

}
