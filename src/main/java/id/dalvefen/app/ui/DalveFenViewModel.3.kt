/*
 * Exposes app-wide state to the UI as StateFlows, and holds the UI's own state for chat selection,
 * GPS and compass, and emergency-feed paging. Most values come from the application, its
 * preferences store or Room DAOs, turned into StateFlows with stateIn. Eagerly shared values run
 * for the ViewModel's whole life, while WhileSubscribed ones stop five seconds after the last
 * collector leaves. Values with no observable source are polled in loops instead: the relay URL,
 * stories, the emergency feed and the gateway count. Emergency-feed paging raises a row limit that
 * the polling loop reads on each pass, and group keys are created lazily and sent to members as
 * relay invites.
 */
package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.MeshDiagnosticsSnapshot
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.data.local.MessageStatus
import id.dalvefen.app.data.local.StoryEntity
import id.dalvefen.app.location.GpsHealthState
import id.dalvefen.app.location.GpsSnapshot
import id.dalvefen.app.mesh.MeshReadinessState
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Casts the Application to DalveFenApp, so creating it with any other application class throws
 * ClassCastException.
 */
class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as DalveFenApp
    private val db = app.database
    private val relay = app.relayApiClient
    /**
     * Placeholder identity until a real one is set; the unread counts and group invites read
     * userId from this flow.
     */
    private val _identity = MutableStateFlow(LocalIdentity("", "", "", "(loading)", ""))
    val identity: StateFlow<LocalIdentity> = _identity

    /**
     * Starts false and stops following connectivity five seconds after the last collector goes
     * away.
     */
    val isOnline: StateFlow<Boolean> = app.observeConnectivity().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** Mode krisis manual. */
    val manualCrowdMode: StateFlow<Boolean> = app.appPreferencesStore.manualCrowdModeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Relay bisa dijangkau oleh aplikasi ini. */
    val relayReachable: StateFlow<Boolean> = app.relayReachabilityFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Mode krisis aktif. */
    val isCrowdMode: StateFlow<Boolean> = app.isCrowdModeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val mutedChatIds: StateFlow<Set<String>> = app.appPreferencesStore.mutedChatIdsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    // ── App Lock Preferences ────────────────────────────────────────────────
    val appLockEnabled: StateFlow<Boolean> = app.appPreferencesStore.appLockEnabledFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val decoyPinEnabled: StateFlow<Boolean> = app.appPreferencesStore.decoyPinEnabledFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Mode app lock saat ini. */
    val appLockMode: StateFlow<AppLockMode> = app.appPreferencesStore.appLockModeFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, "mode_d")
        .let { modeFlow ->
            // Map string key → enum, expose as StateFlow of AppLockMode
            val result = kotlinx.coroutines.flow.MutableStateFlow(AppLockMode.MODE_D)
            // Collects the eagerly shared key flow for the ViewModel's lifetime and maps each key
            // to an enum value; an unrecognized key falls back to MODE_D, which is also the
            // initial value.
            viewModelScope.launch {
                modeFlow.collect { key ->
                    result.value = when (key) {
                        "mode_a" -> AppLockMode.MODE_A
                        "mode_b" -> AppLockMode.MODE_B
                        "mode_c" -> AppLockMode.MODE_C
                        "mode_d" -> AppLockMode.MODE_D
                        else     -> AppLockMode.MODE_D
                    }
                }
            }
            result
        }

    /** Jumlah pesan tertunda di outbox. */
    val outboxPendingCount: StateFlow<Int> = db.messageDao().observeOutboxPendingCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /** Preferensi global lokasi otomatis per obrolan. */
    val globalAutoLocation: StateFlow<Boolean> = app.appPreferencesStore.globalAutoLocationFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    /** URL relay aktif yang dipakai aplikasi ini, dibaca ulang setiap 5 detik. */
    val relayUrl: StateFlow<String> = kotlinx.coroutines.flow.flow {
        // Polled because relayUrl is read as a plain property, so a change shows up within five
        // seconds; the loop stops when nothing has collected for five seconds.
        while (true) {
            emit(app.relayApiClient.relayUrl)
            kotlinx.coroutines.delay(5_000)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), app.relayApiClient.relayUrl)

    /** Pesan status relay dari RelayApiClient.relayStatusMessage. */
    val statusBanner: StateFlow<String?> = app.relayApiClient.relayStatusMessage

    /** Chat yang dikunci. */
    val lockedChatIds: StateFlow<Set<String>> = app.appPreferencesStore.lockedChatIdsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    val contacts: StateFlow<List<ContactEntity>> = db.contactDao().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val recentMessagesByChat: StateFlow<Map<String, MessageEntity>> =
        chatPreviewsStateFlow(db.messageDao().observeRecentMessages())
    /**
     * Recomputed whenever the recent messages, the local identity or the per-chat read timestamps
     * change.
     */
    val unreadCountsByChat: StateFlow<Map<String, Int>> = combine(
        db.messageDao().observeRecentMessages(),
        _identity,
        app.appPreferencesStore.chatReadTimestampsFlow
    ) { messages, localIdentity, readTimestamps ->
        messages.filter {
            // A message counts as unread only if someone else sent it, it is not READ, and it is
            // newer than the chat's last-read time, which is 0 when absent. Example: with read
            // time 1000, incoming messages at 900 and 1500 in chat A give {A=1}.
            it.senderId != localIdentity.userId &&
                it.status != MessageStatus.READ &&
                it.timestampEpochMillis > (readTimestamps[it.chatId] ?: 0L)
        }.groupingBy { it.chatId }.eachCount()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    /**
     * Shared eagerly, so diagnostics keep updating even while no screen collects them.
     */
    val meshDiagnostics: StateFlow<MeshDiagnosticsSnapshot> =
        app.meshDiagnostics.stateIn(viewModelScope, SharingStarted.Eagerly, MeshDiagnosticsSnapshot())
    /** Status P2P tiap peer. */
    val peerMeshStatus: StateFlow<Map<String, DalveFenApp.PeerMeshStatus>> =
        app.peerMeshStatus.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    /** Status online tiap peer. */
    val peerOnlineStatus: StateFlow<Map<String, Long>> =
        app.peerOnlineStatus.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Kesiapan mesh. */
    val meshReadiness: StateFlow<MeshReadinessState> =
        app.meshReadinessState.stateIn(viewModelScope, SharingStarted.Eagerly, MeshReadinessState())

    /** Hasil Online Connection Test. */
    val onlineTestState: StateFlow<OnlineConnectionTestState> =
        app.onlineTestState.stateIn(viewModelScope, SharingStarted.Eagerly, OnlineConnectionTestState())

    /** Story aktif, dibaca ulang tiap detik. */
    val activeStories: StateFlow<List<StoryEntity>> =
        flow {
            while (true) {
                // Passes the current time on every pass, so an expired story drops out within
                // about a second even when the database has not changed.
                emit(db.storyDao().getActiveStories(System.currentTimeMillis()))
                kotlinx.coroutines.delay(1_000)
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Daftar grup chat dari DB. */
    val groups: StateFlow<List<GroupEntity>> = db.groupDao().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Pagination emergency feed — load bertahap (chunk [emergencyFeedPageSize]) sampai
     * ceiling [emergencyFeedMax]. Ukuran chunk 10–100.
     */
    private val emergencyFeedMax = 500
    /**
     * The page size starts from the stored preference, and the row limit starts at one page.
     */
    private val _emergencyFeedPageSize = MutableStateFlow(app.appPreferencesStore.getEmergencyFeedPageSize())
    val emergencyFeedPageSize: StateFlow<Int> = _emergencyFeedPageSize
    private val _emergencyFeedLimit = MutableStateFlow(_emergencyFeedPageSize.value)

    /** Pesan darurat, dibaca ulang tiap 2 detik. */
    val emergencyFeed: StateFlow<List<MessageEntity>> = flow {
        while (true) {
            // Crowd mode and the limit are read fresh on each pass, so a paging or mode change
            // takes effect within two seconds.
            emit(db.messageDao().getEmergencyMessages(full = isCrowdMode.value, maxLimit = _emergencyFeedLimit.value))
            kotlinx.coroutines.delay(2_000)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /** Jika jumlah darurat sudah mentok limit, masih bisa muat lebih banyak (sampai ceiling). */
    val emergencyFeedHasMore: StateFlow<Boolean> =
        emergencyFeed.map { it.size >= _emergencyFeedLimit.value && _emergencyFeedLimit.value < emergencyFeedMax }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    fun setEmergencyFeedPageSize(size: Int) {
        // Example: 5 becomes 10 and 250 becomes 100; resetting the limit drops the feed back to
        // its first page.
        val clamped = size.coerceIn(10, 100)
        _emergencyFeedPageSize.value = clamped
        // Reset limit ke chunk baru saat user ubah ukuran
        _emergencyFeedLimit.value = clamped
    }

    /** Muat blok darurat berikutnya (sampai ceiling). */
    fun loadMoreEmergencyFeed() {
        val current = _emergencyFeedLimit.value
        // At the ceiling, nothing more is loaded.
        if (current >= emergencyFeedMax) return
        // A result shorter than the current limit means every matching row is already shown, so
        // the limit is not raised.
        if (emergencyFeed.value.size < current) return
        // Example: with page size 20, a limit of 480 becomes 500; once the limit reaches 500, the
        // earlier check returns.
        _emergencyFeedLimit.value = (current + _emergencyFeedPageSize.value)
            .coerceAtMost(emergencyFeedMax)
    }
    /** Jumlah pesan gateway yang belum diteruskan. */
    val pendingGatewayCount: StateFlow<Int> =
        flow {
            while (true) {
                // Re-queried every two seconds while collected.
                emit(db.gatewayForwardDao().getPendingCount())
                delay(2_000)
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    private val _selectedChatId = MutableStateFlow("")
    val selectedChatId: StateFlow<String> = _selectedChatId

    /** chatId obrolan yang diminta dibuka. */
    private val _openChatEvent = MutableStateFlow("")
    val openChatEvent: StateFlow<String> = _openChatEvent

    /**
     * flatMapLatest drops the previous chat's query when the id changes; a blank id yields an
     * empty list without touching the database.
     */
    val selectedChatMessages: StateFlow<List<MessageEntity>> = _selectedChatId
        .flatMapLatest { chatId ->
            if (chatId.isBlank()) flowOf(emptyList()) else db.messageDao().observeMessagesForChat(chatId)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Kompas GPS ───────────────────────────────────────────────────────────
    val deviceAzimuthDeg: StateFlow<Float> = app.compassHelper.azimuthFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0f)

    /**
     * Holds the default snapshot until applyGpsUpdate delivers a fix.
     */
    private val _myGps = MutableStateFlow(GpsSnapshot.default())
    val myGps: StateFlow<GpsSnapshot> = _myGps

    /** Status kesehatan GPS, diupdate bersama [myGps]. */
    private val _gpsHealth = MutableStateFlow(GpsHealthState())
    val gpsHealth: StateFlow<GpsHealthState> = _gpsHealth

    /**
     * Starts on the default coordinates labelled "Lokasi Saya", the label that applyGpsUpdate
     * treats as following the device's own position.
     */
    private val _compassTarget: MutableStateFlow<CompassTarget> = MutableStateFlow(
        CompassTarget("Lokasi Saya", GpsSnapshot.DEFAULT_LAT, GpsSnapshot.DEFAULT_LNG),
    )
    val compassTarget: StateFlow<CompassTarget> = _compassTarget

    /**
     * Bangun [GpsHealthState] dari snapshot lokasi terkini + status sistem.
     */
    private fun buildGpsHealth(gps: GpsSnapshot): GpsHealthState {
        // Permission and system location state are queried on every update, so health reflects
        // changes made outside the app at the next fix.
        val hasPermission  = app.locationHelper.hasLocationPermission()
        val isSystemOn     = app.locationHelper.isSystemLocationEnabled()
        val hasRealCoords  = !gps.isDefaultFallback
        return GpsHealthState(
            hasPermission     = hasPermission,
            isSystemLocationOn = isSystemOn,
            hasRealCoords     = hasRealCoords,
            provider          = gps.providerName,
            accuracyMeters    = gps.accuracyMeters,
        )
    }

    /**
     * Update myGps, gpsHealth, dan ikuti posisi GPS saat target = "Lokasi Saya".
     */
    private fun applyGpsUpdate(fresh: GpsSnapshot) {
        // The snapshot is stored first, and health is then derived from the same fresh value.
        _myGps.value     = fresh
        _gpsHealth.value = buildGpsHealth(fresh)
        // Only a target labelled "Lokasi Saya" follows the fix; any other target keeps its fixed
        // coordinates.
        if (_compassTarget.value.label == "Lokasi Saya") {
            _compassTarget.value = CompassTarget("Lokasi Saya", fresh.latitude, fresh.longitude)
        }
    }

    // ── Group Key Management ─────────────────────────────────────────────────────

    /**
     * Kembalikan group key untuk grup ini.
     *
     * Jika group.groupKeyB64 masih kosong:
     *   1. Buat group key baru
     *   2. Simpan ke Room (hanya jika masih kosong)
     *   3. Fetch ulang dari Room dan pakai key yang tersimpan
     *   4. Kirim ke semua anggota lewat relay sebagai group_invite (dienkripsi dengan key AES-128 per pasangan)
     */
    private suspend fun groupKey(group: GroupEntity): ByteArray {
        // When the group already carries a key, that key is used as is and no invites are sent.
        val keyB64 = if (group.groupKeyB64.isNotBlank()) {
            group.groupKeyB64
        } else {
            val newKey = CryptoManager.encodeBase64(CryptoManager.newGroupKey())
            // The conditional write followed by a re-read makes concurrent callers settle on
            // whichever key was stored first; the freshly made key is used only if the row cannot
            // be found.
            db.groupDao().saveGroupKeyIfMissing(group.groupId, newKey)  // no-op jika sudah ada key
            val winner = db.groupDao().findById(group.groupId)?.groupKeyB64
            winner ?: group.copy(groupKeyB64 = newKey).groupKeyB64
        }

        val keyBytes = CryptoManager.decodeBase64(keyB64)
        // True only when the passed group had no key, so invites go out from the call that found
        // the key blank.
        val keyIsNew = keyB64 != group.groupKeyB64

        if (keyIsNew) {
            // Members come from the comma-separated list, skipping blank entries and the local
            // user.
            val others = group.memberIdsCsv.split(",").filter { it.isNotBlank() && it != _identity.value.userId }
            val id = _identity.value
            for (otherId in others) {
                // A member without a saved contact gets no invite, because there is no public key
                // to derive a pair key from.
                val other = db.contactDao().findByUserId(otherId) ?: continue
                // The key derived from our private key and the peer's public key both wraps the
                // group key and encrypts the whole invite payload.
                val pairAesKey   = CryptoManager.derivePeerAes128Key(id.privateKeyB64, other.publicKeyB64)
                val encKeysB64   = CryptoManager.encodeBase64(CryptoManager.wrapGroupKey(keyBytes, pairAesKey))
                val invitePayload = "GRP|${group.groupId}|${group.name}|${group.memberIdsCsv}|$encKeysB64"
                // Each invite gets a random id prefixed gkey_ and is sent as an ephemeral
                // group_invite message to that one member.
                relay.sendEphemeralMessage(
                    messageId  = "gkey_${UUID.randomUUID()}",
                    senderId   = id.userId,
                    receiverId = otherId,
                    encryptedPayloadBase64 = CryptoManager.encodeBase64(
                        CryptoManager.encryptAes128Gcm(invitePayload.toByteArray(Charsets.UTF_8), pairAesKey),
                    ),
                    messageType = "group_invite",
                )
            }
        }
        // Returns raw key bytes decoded from the Base64 form chosen above.
        return keyBytes
    }

    // Pantau perpindahan masuk/keluar mode krisis.
    private fun observeCrowdModeTransitions() {
        // Remembers the last crowd-mode value and updates it only when the collected value
        // differs.
        viewModelScope.launch {
            var wasCrowd = isCrowdMode.value
            isCrowdMode.collect { crowd ->
                if (crowd != wasCrowd) {
                    wasCrowd = crowd
                }
            }
        }
    }

    init {
        // Starts crowd-mode tracking as soon as the ViewModel is created.
        observeCrowdModeTransitions()
    }
}
