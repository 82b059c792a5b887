/*
 * Sends emergency statuses, pings, presets, quick actions, short chats and reachability checks to
 * a contact, choosing between the relay server and the mesh engine. Each public call launches an
 * IO coroutine on viewModelScope, reads the current identity and reports the outcome as text in
 * _statusBanner. Relay sends encrypt the text with an AES-128-GCM key derived from the local
 * private key and the peer's public key. When the relay returns false, SOS and ping fall back to
 * the mesh. Pings and mesh checks share a per-target 75-second cooldown kept in two maps guarded
 * by synchronized blocks.
 */
package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.mesh.EmergencyQuickAction
import id.dalvefen.app.mesh.EmergencyStatusAction
import id.dalvefen.app.mesh.PresetMessageItem
import id.dalvefen.app.network.RelayApiClient
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as DalveFenApp
    private val db = AppDatabase.getInstance(application)
    private val relay: RelayApiClient
    private val _identity: MutableStateFlow<LocalIdentity>
    val isOnline: StateFlow<Boolean>
    val isCrowdMode: StateFlow<Boolean>
    private val _statusBanner: MutableStateFlow<String?>
    /**
     * Maps a target's userId to the time in milliseconds of its last accepted ping; it is read and
     * written only while locked on itself.
     */
    private val lastPingAtByTarget = mutableMapOf<String, Long>()
    /**
     * Same bookkeeping as the ping map, but for mesh connection checks, so the two cooldowns run
     * independently.
     */
    private val lastMeshCheckAtByTarget = mutableMapOf<String, Long>()
    fun sendEmergencyStatus(action: EmergencyStatusAction, targetPeer: ContactEntity?) {
        viewModelScope.launch(Dispatchers.IO) {
            val identity = _identity.value
            // A relay send needs the target's public key to derive a key, so with no target, or in
            // crowd mode, the SOS goes straight to the mesh.
            if (isCrowdMode.value || targetPeer == null) {
                val result = app.meshEngine.sendEmergencyStatus(action, targetPeer)
                // The banner shows the failure's message if there is one, otherwise the success
                // text.
                _statusBanner.value = result.exceptionOrNull()?.message ?: "SOS sent via Mesh"
                return@launch
            }
            val message = "SOS from ${identity.displayName}: ${action.emoji} ${action.title}. ${action.description}"
            val itemId = UUID.randomUUID().toString()
            val derivedKey = CryptoManager.derivePeerAes128Key(identity.privateKeyB64, targetPeer.publicKeyB64)
            val ciphertext = CryptoManager.encryptAes128Gcm(message.toByteArray(Charsets.UTF_8), derivedKey)
            val ok = relay.sendEphemeralMessage(
                itemId,
                identity.userId,
                targetPeer.userId,
                CryptoManager.encodeBase64(ciphertext),
                "ping"
            )
            // The SOS text is stored locally only after the relay accepts it; a failed relay send
            // adds no message row from this path.
            if (ok) {
                db.messageDao().insertIgnore(
                    MessageEntity(
                        itemId,
                        targetPeer.userId,
                        identity.userId,
                        identity.displayName,
                        message
                    )
                )
                _statusBanner.value = "SOS sent via Relay"
            } else {
                // When the relay reports failure, the same SOS is retried over the mesh.
                val result = app.meshEngine.sendEmergencyStatus(action, targetPeer)
                _statusBanner.value = result.exceptionOrNull()?.message ?: "SOS sent via Mesh"
            }
        }
    }
    /**
     * On failure the banner takes the error's message, which may be null.
     */
    fun sendPreset(preset: PresetMessageItem, targetPeer: ContactEntity?) { viewModelScope.launch(Dispatchers.IO) { _statusBanner.value = app.meshEngine.enqueueOutgoingPreset(preset, targetPeer).fold(onSuccess = { "Preset #${preset.code} diantrekan ke jaringan mesh" }, onFailure = { it.message }) } }
    /**
     * Unlike the other enqueue calls, a failure with a null message still shows a fixed text.
     */
    fun sendQuickAction(action: EmergencyQuickAction, targetPeer: ContactEntity?) { viewModelScope.launch(Dispatchers.IO) { _statusBanner.value = app.meshEngine.enqueueQuickAction(action, targetPeer).fold(onSuccess = { "${action.title} queued for ${targetPeer?.displayName}" }, onFailure = { it.message ?: "Quick action queued" }) } }
    fun sendCustom15WordChat(text: String, targetPeer: ContactEntity?) { viewModelScope.launch(Dispatchers.IO) { _statusBanner.value = app.meshEngine.enqueueCustom15WordChat(text, targetPeer).fold(onSuccess = { "Pesan 15 kata terenkripsi masuk antrean mesh" }, onFailure = { it.message }) } }
    fun sendPing(target: ContactEntity) { viewModelScope.launch(Dispatchers.IO) {
        // The time is read before taking the lock, and the same value is both compared and stored.
        val now = System.currentTimeMillis()
        // One ping per target every 75 seconds; the slot is claimed only when the wait is over.
        val remainingMs = synchronized(lastPingAtByTarget) {
            // A target never pinged counts as last pinged at 0. Example: last ping at 1,000,000
            // gives nextAllowed 1,075,000; at now 1,030,000 the wait is 45,000 and the slot is not
            // claimed.
            val nextAllowed = (lastPingAtByTarget[target.userId] ?: 0L) + 75_000L
            (nextAllowed - now).coerceAtLeast(0L).also { wait -> if (wait == 0L) lastPingAtByTarget[target.userId] = now }
        }
        if (remainingMs > 0L) {
            // The seconds are rounded up: 45,001 ms shows 46, and 1 ms shows 1, so the banner
            // never says 0.
            _statusBanner.value = "Tunggu ${(remainingMs + 999L) / 1000L} detik sebelum Ping!! lagi"
            return@launch
        }
        val identity = _identity.value
        // In crowd mode the ping goes only over the mesh; the cooldown slot is already spent
        // either way.
        if (isCrowdMode.value) { _statusBanner.value = app.meshEngine.sendPing(target).fold(onSuccess = { "Ping!! dikirim ke ${target.displayName} via Mesh" }, onFailure = { it.message }); return@launch }
        val derivedKey = CryptoManager.derivePeerAes128Key(identity.privateKeyB64, target.publicKeyB64)
        val ciphertext = CryptoManager.encryptAes128Gcm("Ping!!".toByteArray(Charsets.UTF_8), derivedKey)
        val itemId = "ping_${UUID.randomUUID()}"
        val sent = relay.sendEphemeralMessage(itemId, identity.userId, target.userId, CryptoManager.encodeBase64(ciphertext), "ping")
        if (sent) {
            // The ping is recorded locally only after the relay accepts it, stamped with the
            // current time.
            db.messageDao().insertIgnore(MessageEntity(itemId, target.userId, identity.userId, identity.displayName, "Ping!!", "ping", null, null, null, null, 0, false, System.currentTimeMillis(), false, false, false, true, 1))
            _statusBanner.value = "Ping!! terkirim ke ${target.displayName}"
        } else {
            // A relay failure falls back to the mesh, and the banner says which path ended up
            // being used or why both failed.
            _statusBanner.value = app.meshEngine.sendPing(target).fold(onSuccess = { "Relay gagal: Ping!! dikirim lewat Mesh ke ${target.displayName}" }, onFailure = { "Ping!! gagal dikirim: ${it.message}" })
        }
    } }
    fun checkConnected(target: ContactEntity) { viewModelScope.launch(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // One mesh check per target every 75 seconds; the slot is claimed only when the wait is over.
        val remainingMs = synchronized(lastMeshCheckAtByTarget) {
            // Uses the same cooldown arithmetic as sendPing, against the separate mesh-check map.
            val nextAllowed = lastMeshCheckAtByTarget[target.userId].orZero() + 75_000L
            (nextAllowed - now).coerceAtLeast(0L).also { wait -> if (wait == 0L) lastMeshCheckAtByTarget[target.userId] = now }
        }
        if (remainingMs > 0L) {
            _statusBanner.value = "Cek Terhubung terkunci ${(remainingMs + 999L) / 1000L} detik"
            return@launch
        }
        // On success, the target's id and the request packet's msgIdHex go first to
        // registerMeshCheck, then to beginMeshCheck.
        app.meshEngine.requestPeerStatus(target).also { result ->
            result.onSuccess { packet ->
                app.registerMeshCheck(target.userId, packet.msgIdHex)
                app.beginMeshCheck(target.userId, packet.msgIdHex)
                _statusBanner.value = "Mengecek perangkat ${target.displayName} melalui Mesh (timeout 2 menit)"
            }
            // A failed request still uses up the 75-second slot claimed above.
            result.onFailure { error -> _statusBanner.value = "Cek Terhubung gagal: ${error.message}" }
        }
    } }

    /**
     * Has no cooldown and no mesh fallback: a random challenge is sent only over the relay.
     */
    fun checkOnline(target: ContactEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            val me = _identity.value
            val derivedKey = CryptoManager.derivePeerAes128Key(me.privateKeyB64, target.publicKeyB64)
            val challenge = "ONLINE_CHECK:${UUID.randomUUID()}"
            // Because of the short-circuit, nothing is encrypted or sent when offline; only the
            // key derivation above still runs.
            val relayQueued = isOnline.value && relay.sendEphemeralMessage(
                "presence_${UUID.randomUUID()}",
                me.userId,
                target.userId,
                CryptoManager.encodeBase64(
                    CryptoManager.encryptAes128Gcm(challenge.toByteArray(Charsets.UTF_8), derivedKey)
                ),
                "presence_check"
            )
            // The banner reflects only whether the relay took the challenge, not whether the
            // friend is online.
            _statusBanner.value = if (relayQueued) {
                "Cek Online dikirim; status diperbarui saat teman merespons"
            } else {
                "Teman tidak dapat dicek melalui Online saat ini"
            }
        }
    }

}
