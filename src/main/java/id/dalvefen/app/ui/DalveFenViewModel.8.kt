/*
 * Keeps the contact and group lists in the local database in step with the relay server for the
 * current identity. Backup and sync read all local contacts and groups on the IO dispatcher and
 * push them under the identity's user id. Restore pulls the server snapshot and upserts it
 * locally. Every path checks the online flag first and stops when it is false. Only the explicit
 * backup reports its outcome in the status banner text.
 */
package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.BuildConfig
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.IdentityPrefs
import id.dalvefen.app.network.RelayApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)
    private val prefs = IdentityPrefs(application)

    private val relay = RelayApiClient(BuildConfig.RELAY_HTTP_BASE)
    /**
     * Starts with blank fields, so the user id sent by the sync methods stays empty until this
     * value is replaced.
     */
    private val _identity = MutableStateFlow(LocalIdentity("", "", ""))
    val identity: StateFlow<LocalIdentity> = _identity
    val isOnline: StateFlow<Boolean> = _isOnline
    private val _statusBanner = MutableStateFlow("")
    /**
     * Does the same push as backupContactsToServer, but it ignores the result and changes no
     * banner text.
     */
    private fun syncContactsToServer() {
        viewModelScope.launch(Dispatchers.IO) {
            if (!isOnline.value) return@launch
            val me = _identity.value
            val localContacts = db.contactDao().getAll()
            val localGroups = db.groupDao().getAll()
            relay.pushContacts(me.userId, localContacts, localGroups, includeIncoming = true)
        }
    }

    fun backupContactsToServer() {
        viewModelScope.launch(Dispatchers.IO) {
            if (!isOnline.value) {
                _statusBanner.value = "Offline: kontak belum tersinkron ke server. Coba saat online."
                return@launch
            }
            val me = _identity.value
            val localContacts = db.contactDao().getAll()
            val localGroups = db.groupDao().getAll()
            // fold sets exactly one banner message. On success it shows the counts read before the
            // push, for example 3 contacts and 1 group.
            relay.pushContacts(me.userId, localContacts, localGroups, includeIncoming = true)
                .fold(
                    onSuccess = {
                        _statusBanner.value = "Cadangan kontak & grup tersimpan di server (${localContacts.size} kontak, ${localGroups.size} grup)"
                    },
                    onFailure = { e -> _statusBanner.value = "Gagal cadangkan ke server: ${e.message}" }
                )
        }
    }

    // Merges the server snapshot into the local database; if the server holds nothing,
    // the local contacts and groups are pushed up instead.
    private suspend fun restoreContactsFromServer() {
        if (!isOnline.value) return
        val me = _identity.value
        // A failed pull gives null here and ends the restore without changing local data.
        val remote = relay.pullContacts(me.userId).getOrNull() ?: return
        val localContacts = db.contactDao().getAll()
        val localGroups = db.groupDao().getAll()
        if (remote.contacts.isEmpty() && remote.groups.isEmpty() && remote.incomingContacts.isEmpty()) {
            if (localContacts.isNotEmpty() || localGroups.isNotEmpty()) {
                relay.pushContacts(me.userId, localContacts, localGroups, includeIncoming = true)
            }
            return
        }
        // Read once and passed to every contact upsert below, both regular and incoming.
        val hidden = prefs.hiddenContactIds
        for (rc in remote.contacts) {
            upsertRemoteContact(rc, me.userId, hidden, addMissing = true)
        }
        for (rc in remote.incomingContacts) {
            upsertRemoteContact(rc, me.userId, hidden, addMissing = true)
        }
        val localByGroup = localGroups.associateBy { it.groupId }
        for (rg in remote.groups) {
            // Groups with a blank id or name are skipped and never stored.
            if (rg.groupId.isBlank() || rg.name.isBlank()) continue
            val existing = localByGroup[rg.groupId]
            // The mesh id comes from the first available source: a non-blank server value, then
            // the existing local value, then an id derived from the group id. In the derived case,
            // each byte is written as two lowercase hex digits.
            val mesh = rg.meshGroupHex.takeIf { it.isNotBlank() }
                ?: existing?.meshGroupHex
                ?: CryptoManager.deriveMeshId8BytesFromString(rg.groupId).joinToString("") { "%02x".format(it) }
            db.groupDao().upsert(
                GroupEntity(
                    groupId = rg.groupId,
                    name = rg.name,
                    meshGroupHex = mesh,
                    memberUserIdsCsv = rg.memberIdsCsv,
                    groupKeyB64 = existing?.groupKeyB64.orEmpty(),
                    createdAt = rg.createdAt.takeIf { it > 0L } ?: existing?.createdAt ?: System.currentTimeMillis()
                )
            )
        }
    }

}
