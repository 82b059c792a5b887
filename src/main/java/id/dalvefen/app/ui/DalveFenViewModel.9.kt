package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.IdentityPrefs
import id.dalvefen.app.network.RelayApiClient
import id.dalvefen.app.network.RemoteContactDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var db: AppDatabase
    private lateinit var prefs: IdentityPrefs
    private lateinit var relay: RelayApiClient
    private lateinit var _identity: MutableStateFlow<LocalIdentity>
    private lateinit var isOnline: StateFlow<Boolean>

    private suspend fun refreshContactsAndNamesFromServer() {
        if (!isOnline.value) return
        val me = _identity.value
        // Server mengembalikan daftar kontak + permintaan masuk; keduanya digabung per contactId (entri masuk menang).
        relay.pullContacts(me.userId).getOrNull()?.let { remote ->
            val hidden = prefs.hiddenContactIds
            val existing = db.contactDao().getAll().associateBy { it.userId }
            (remote.contacts + remote.incomingContacts).associateBy { it.contactId }.values.forEach { rc ->
                if (rc.contactId.isBlank() || rc.publicKey.isBlank()) return@forEach
                if (rc.contactId.equals(me.userId, ignoreCase = true)) return@forEach
                if (hidden.any { it.equals(rc.contactId.trim(), ignoreCase = true) }) return@forEach
                val ex = existing[rc.contactId]
                if (ex == null) {
                    db.contactDao().upsert(
                        ContactEntity(
                            userId = rc.contactId,
                            username = rc.username.ifBlank { rc.contactId },
                            displayName = rc.displayName.ifBlank { rc.username.ifBlank { rc.contactId } },
                            publicKeyB64 = rc.publicKey,
                            meshIdHex = CryptoManager.resolveMeshIdHex(rc.contactId, rc.meshIdHex),
                            avatarB64 = rc.avatarB64,
                            allowAutoLocation = false,
                            addedAt = rc.addedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
                        )
                    )
                    return@forEach
                }
                val newUsername = rc.username.ifBlank { ex.username }
                val newDisplayName = rc.displayName.ifBlank { ex.displayName }
                val newPublicKey = ex.publicKeyB64.ifBlank { rc.publicKey }
                val newAvatar = rc.avatarB64.ifBlank { ex.avatarB64 }
                val newMeshIdHex = CryptoManager.resolveMeshIdHex(rc.contactId, rc.meshIdHex.ifBlank { ex.meshIdHex })
                if (newUsername == ex.username &&
                    newDisplayName == ex.displayName &&
                    newPublicKey == ex.publicKeyB64 &&
                    newAvatar == ex.avatarB64 &&
                    newMeshIdHex.equals(ex.meshIdHex, ignoreCase = true)
                ) return@forEach
                db.contactDao().upsert(
                    ex.copy(
                        username = newUsername,
                        displayName = newDisplayName,
                        publicKeyB64 = newPublicKey,
                        meshIdHex = newMeshIdHex,
                        avatarB64 = newAvatar
                    )
                )
            }
        }
    }

    private suspend fun upsertRemoteContact(rc: RemoteContactDto, meUserId: String, hidden: Set<String>, allowCreate: Boolean) {
        if (rc.contactId.isBlank() || rc.publicKey.isBlank()) return
        if (rc.contactId.equals(meUserId, ignoreCase = true)) return
        if (hidden.any { it.equals(rc.contactId.trim(), ignoreCase = true) }) return
        val existing = db.contactDao().findByUserId(rc.contactId)
        if (existing == null) {
            if (!allowCreate) return
            db.contactDao().upsert(
                ContactEntity(
                    userId = rc.contactId,
                    username = rc.username.ifBlank { rc.contactId },
                    displayName = rc.displayName.ifBlank { rc.username.ifBlank { rc.contactId } },
                    publicKeyB64 = rc.publicKey,
                    meshIdHex = CryptoManager.resolveMeshIdHex(rc.contactId, rc.meshIdHex),
                    avatarB64 = rc.avatarB64,
                    allowAutoLocation = rc.allowAutoLocation,
                    addedAt = rc.addedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
                )
            )
            return
        }
        val newUsername = rc.username.ifBlank { existing.username }
        val newDisplayName = rc.displayName.ifBlank { existing.displayName }
        val newPublicKey = existing.publicKeyB64.ifBlank { rc.publicKey }
        val newAvatar = rc.avatarB64.ifBlank { existing.avatarB64 }
        val newMeshIdHex = CryptoManager.resolveMeshIdHex(rc.contactId, rc.meshIdHex.ifBlank { existing.meshIdHex })
        if (newUsername == existing.username &&
            newDisplayName == existing.displayName &&
            newPublicKey == existing.publicKeyB64 &&
            newAvatar == existing.avatarB64 &&
            newMeshIdHex.equals(existing.meshIdHex, ignoreCase = true)
        ) return
        db.contactDao().upsert(
            existing.copy(
                username = newUsername,
                displayName = newDisplayName,
                publicKeyB64 = newPublicKey,
                meshIdHex = newMeshIdHex,
                avatarB64 = newAvatar
            )
        )
    }
}
