/*
 * Exposes the app's database, relay, mesh-transport and sensor state to the UI as read-only
 * StateFlows. Database queries become hot flows through stateIn with WhileSubscribed(5_000): a
 * query runs while something collects it and for five seconds after the last collector leaves.
 * Until the first emission, each flow holds an empty or zero default. Private MutableStateFlows
 * hold UI-driven values such as the selected chat, the crowd-mode toggle, lock settings and the
 * emergency-feed limit. Derived flows re-query whenever one of those values changes.
 */
/*
 * Builds the screen state for the chat app as StateFlows, using the database, preference store,
 * relay client and sensors held by DalveFenApp. Preference-backed values are read once into
 * MutableStateFlows when the view model is built. Database lists are combined with the app lock
 * mode and the set of locked chat ids, so DECOY mode hides locked chats everywhere at once. Most
 * derived flows are shared with WhileSubscribed(5_000), so their queries stop five seconds after
 * the last collector leaves. The init block starts background work, GPS and two IO jobs: one
 * copies lock flags from the database into preferences, the other restores contacts once a
 * connection appears.
 */
package id.dalvefen.app.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.MeshDiagnosticsSnapshot
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.data.local.AppLockPinResult
import id.dalvefen.app.data.local.ChatUnreadCount
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.IdentityPrefs
import id.dalvefen.app.data.local.LocalBackupManager
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.data.local.OnlineOutboxEntity
import id.dalvefen.app.data.local.StoryEntity
import id.dalvefen.app.location.DeviceCompassSensor
import id.dalvefen.app.location.GpsHealthState
import id.dalvefen.app.location.GpsSnapshot
import id.dalvefen.app.location.LocationPayload
import id.dalvefen.app.location.LocationPrivacyPolicy
import id.dalvefen.app.mesh.BleTransportStatus
import id.dalvefen.app.mesh.EmergencyQuickAction
import id.dalvefen.app.mesh.EmergencyStatusAction
import id.dalvefen.app.mesh.MeshForegroundService
import id.dalvefen.app.mesh.MeshReadinessState
import id.dalvefen.app.mesh.PresetMessageItem
import id.dalvefen.app.mesh.LanTransportStatus
import id.dalvefen.app.mesh.TrafficValidator
import id.dalvefen.app.mesh.WifiDirectStatus
import id.dalvefen.app.network.ImageCompressor
import id.dalvefen.app.network.RelayApiClient
import id.dalvefen.app.network.RemoteContactDto
import java.io.File
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@OptIn(ExperimentalCoroutinesApi::class)
class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException when the ViewModel is built if the Application is not a
     * DalveFenApp, so construction depends on that Application class.
     */
    val app = application as DalveFenApp
    val db: AppDatabase = app.db
    internal val prefs = app.identityPrefs
    val relay: RelayApiClient = app.relayClient
    private val backupManager = LocalBackupManager(application, db)
    private val compassSensor = DeviceCompassSensor(application)

    /**
     * These relay-session fields are plain vars, not flows, so the UI never observes their
     * changes. They reset to false, 0 or null whenever a new ViewModel is created.
     */
    /**
     * Plain vars written from IO coroutines and from updateRelayUrl.
     */
    /**
     * Cached registration flag: ensureRelayRegistered returns success at once while it is true,
     * and the loop resets it when the relay is unreachable.
     */
    /**
     * Set from the outcome of the most recent registerUserResult call in the profile or alias
     * updates, so a later failure clears an earlier success.
     */
    /**
     * Caches the result of registerUser; it is only attempted while online, so a false result
     * means registration is tried again on the next search.
     */
    private var isRegisteredOnRelay = false
    /**
     * Set to true only after the startup restore in init has run while online.
     */
    /**
     * Set to true before the pull and push run, so they run at most once per view model even if
     * they fail.
     */
    private var contactsSyncedThisSession = false
    private var lastRelayRegistrationAttemptAtMs = 0L
    private var lastRelayRegistrationError: Throwable? = null
    private var relayRegistrationRetryAtMs = 0L

    // ── State identitas ──────────────────────────────────────────────────────
    /**
     * The identity is read or created once, when the view model is built.
     */
    /**
     * getOrCreateIdentity runs on the thread that builds the ViewModel, so an identity exists
     * before any screen reads identity.
     */
    internal val _identity = MutableStateFlow(prefs.getOrCreateIdentity())
    val identity: StateFlow<LocalIdentity> = _identity.asStateFlow()

    /**
     * Read by ensureRelayRegistered so that registration is refused when offline, independent of
     * the loop's own refresh result.
     */
    val isOnline = app.connectivityObserver.isOnline
    private val _manualCrowdMode = MutableStateFlow(prefs.manualCrowdMode)
    /** Mode krisis manual. */
    val manualCrowdMode: StateFlow<Boolean> = _manualCrowdMode.asStateFlow()
    internal val _relayReachable = MutableStateFlow(true)
    /** Relay bisa dijangkau oleh aplikasi ini. */
    val relayReachable: StateFlow<Boolean> = _relayReachable.asStateFlow()
    /**
     * Crowd mode is on whenever the device is offline or the manual switch is set. For example,
     * online true with manual false gives false, and online false gives true whatever the switch
     * says. The eager initial value repeats this rule from a direct connectivity check, so the
     * value is correct before the first emission.
     */
    /** Mode krisis aktif. */
    val isCrowdMode = combine(isOnline, _manualCrowdMode, _relayReachable) { online: Boolean, manual: Boolean, reachable: Boolean ->
        !online || manual
    }.stateIn(viewModelScope, SharingStarted.Eagerly, !app.connectivityObserver.checkCurrentlyOnline() || prefs.manualCrowdMode)

    /**
     * These copies of prefs values are not refreshed on their own, so restoreBackup re-reads each
     * one after a successful restore.
     */
    private val _mutedChatIds = MutableStateFlow(prefs.mutedChatIds)
    val mutedChatIds: StateFlow<Set<String>> = _mutedChatIds.asStateFlow()
    // ── App Lock Preferences ────────────────────────────────────────────────
    private val _appLockEnabled = MutableStateFlow(prefs.hasAppLock())
    val appLockEnabled: StateFlow<Boolean> = _appLockEnabled.asStateFlow()
    private val _decoyPinEnabled = MutableStateFlow(prefs.hasDecoyPin())
    val decoyPinEnabled: StateFlow<Boolean> = _decoyPinEnabled.asStateFlow()
    /**
     * A device with an app lock set always starts LOCKED; a device without one starts UNLOCKED.
     */
    private val _appLockMode = MutableStateFlow(if (prefs.hasAppLock()) AppLockMode.LOCKED else AppLockMode.UNLOCKED)
    /** Mode app lock saat ini. */
    val appLockMode: StateFlow<AppLockMode> = _appLockMode.asStateFlow()

    /** Jumlah pesan tertunda di outbox. */
    val outboxPendingCount: StateFlow<Int> = db.onlineOutboxDao()
        .observePendingCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    private val _globalAutoLocation = MutableStateFlow(prefs.globalAllowAutoLocation)
    /** Preferensi global lokasi otomatis per obrolan. */
    val globalAutoLocation: StateFlow<Boolean> = _globalAutoLocation.asStateFlow()

    private val _relayUrl = MutableStateFlow(prefs.relayBaseUrl)
    val relayUrl: StateFlow<String> = _relayUrl.asStateFlow()

    internal val _statusBanner = MutableStateFlow<String?>(null)
    val statusBanner: StateFlow<String?> = _statusBanner.asStateFlow()

    private val _lockedChatIds = MutableStateFlow(prefs.lockedChatIds)
    /** Chat yang dikunci. */
    val lockedChatIds: StateFlow<Set<String>> = _lockedChatIds.asStateFlow()

    /**
     * The same pattern repeats for messages, unread counts, stories and groups. In DECOY mode,
     * entries whose id is in lockedChatIds are dropped. In any other mode the list passes through
     * unchanged.
     */
    val contacts: StateFlow<List<ContactEntity>> = combine(db.contactDao().observeAll(), _appLockMode, _lockedChatIds) { 
        list: List<ContactEntity>, mode: AppLockMode, locked: Set<String> -> 
        filterContacts(list, mode, locked)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val recentMessagesByChat: StateFlow<Map<String, MessageEntity>> = combine(db.messageDao().observeRecent(), _appLockMode, _lockedChatIds) {
        list: List<MessageEntity>, mode: AppLockMode, locked: Set<String> ->
        recentMessagesByChat(list, mode, locked)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    /**
     * A chat with no unread row is missing from the map rather than mapped to zero.
     */
    /**
     * associate also keeps the last row for a repeated chatId. Chats missing from the query are
     * absent from the map rather than mapped to 0.
     */
    val unreadCountsByChat: StateFlow<Map<String, Int>> = combine(db.messageDao().observeUnreadCounts(), _appLockMode, _lockedChatIds) {
        list: List<ChatUnreadCount>, mode: AppLockMode, locked: Set<String> ->
        unreadCountsByChat(list, mode, locked)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    val meshDiagnostics: StateFlow<MeshDiagnosticsSnapshot> = app.meshDiagnostics
    /** Status P2P tiap peer. */
    val peerMeshStatus: StateFlow<Map<String, DalveFenApp.PeerMeshStatus>> = app.peerMeshStatus
    private val _peerOnlineStatus = MutableStateFlow<Map<String, Long>>(emptyMap()) // userId -> ts
    /** Status online tiap peer. */
    val peerOnlineStatus: StateFlow<Map<String, Long>> = _peerOnlineStatus.asStateFlow()
    /** Kesiapan mesh. */
    val meshReadiness: StateFlow<MeshReadinessState> = app.meshReadiness.state
    private val _onlineTestState = MutableStateFlow(OnlineConnectionTestState())
    /** Hasil Online Connection Test. */
    val onlineTestState: StateFlow<OnlineConnectionTestState> = _onlineTestState.asStateFlow()
    /**
     * The current time is read once, when this flow is built, and that cutoff is passed to
     * observeActive for as long as the view model lives.
     */
    val activeStories: StateFlow<List<StoryEntity>> = combine(db.storyDao().observeActive(System.currentTimeMillis()), _appLockMode, _lockedChatIds) {
        list: List<StoryEntity>, mode: AppLockMode, locked: Set<String> ->
        filterActiveStories(list, mode, locked)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /** Daftar grup chat dari DB. */
    val groups: StateFlow<List<GroupEntity>> = combine(db.groupDao().observeAll(), _appLockMode, _lockedChatIds) {
        list: List<GroupEntity>, mode: AppLockMode, locked: Set<String> ->
        filterGroups(list, mode, locked)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Pagination emergency feed — load bertahap (chunk [emergencyFeedPageSize]) sampai
     * ceiling [emergencyFeedMax]. Ukuran chunk 10–100.
     */
    /**
     * Caps the emergency feed limit, together with the page size of 10 below.
     */
    private val emergencyFeedMax = 500
    private val _emergencyFeedPageSize = MutableStateFlow(10)
    val emergencyFeedPageSize: StateFlow<Int> = _emergencyFeedPageSize.asStateFlow()
    /**
     * The visible limit starts at one page. Each new value makes transformLatest cancel the old
     * query and start observeEmergencyFeed with the new limit.
     */
    private val _emergencyFeedLimit = MutableStateFlow(_emergencyFeedPageSize.value)
    val emergencyFeed: StateFlow<List<MessageEntity>> = combine(
        _emergencyFeedLimit.transformLatest { emitEmergencyFeed(this@DalveFenViewModel, it) },
        _appLockMode,
        _lockedChatIds
    ) { list: List<MessageEntity>, mode: AppLockMode, locked: Set<String> ->
        filterEmergencyFeed(list, mode, locked)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * True while the list shown is shorter than the database total. For example, 10 shown out of
     * 23 means more can be loaded; 23 out of 23 means none remain.
     */
    /** Jika jumlah darurat sudah mentok limit, masih bisa muat lebih banyak (sampai ceiling). */
    val emergencyFeedHasMore: StateFlow<Boolean> = combine(
        emergencyFeed,
        db.messageDao().observeEmergencyFeedTotal()
    ) { list: List<MessageEntity>, total: Int ->
        emergencyFeedHasMore(list, total) && _emergencyFeedLimit.value < emergencyFeedMax
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    /** Jumlah pesan gateway yang belum diteruskan. */
    val pendingGatewayCount: StateFlow<Int> = db.meshQueueDao()
        .observePendingGatewayCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    private val _selectedChatId = MutableStateFlow<String?>(null)
    val selectedChatId: StateFlow<String?> = _selectedChatId.asStateFlow()
    /**
     * StateFlow drops a value equal to the current one, so setting the same chat id twice in a row
     * notifies collectors only once.
     */
    /** chatId obrolan yang diminta dibuka. */
    private val _openChatEvent = MutableStateFlow<String?>(null)
    val openChatEvent: StateFlow<String?> = _openChatEvent.asStateFlow()

    /**
     * transformLatest cancels the previous chat query whenever the chat id, lock mode or locked
     * set changes. With no chat selected, or a locked chat in DECOY mode, an empty list is emitted
     * and no query runs.
     */
    val selectedChatMessages: StateFlow<List<MessageEntity>> = combine(
        _selectedChatId, _appLockMode, _lockedChatIds
    ) { chatId: String?, mode: AppLockMode, locked: Set<String> -> selectedChatInputs(chatId, mode, locked) }.transformLatest { emitChatMessages(this, it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Kompas GPS ───────────────────────────────────────────────────────────
    /**
     * The compass azimuth reads 0 degrees until the sensor first reports.
     */
    val deviceAzimuthDeg = compassSensor.azimuthFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0f)
    private val _myGps = MutableStateFlow(app.locationHelper.getLastKnownSnapshot())
    val myGps: StateFlow<GpsSnapshot> = _myGps
    /**
     * The GPS health state is built from the last known snapshot, so it is ready before any fresh
     * fix arrives.
     */
    private val _gpsHealth = MutableStateFlow(buildGpsHealth(_myGps.value))
    /** Status kesehatan GPS, diupdate bersama [myGps]. */
    val gpsHealth: StateFlow<GpsHealthState> = _gpsHealth.asStateFlow()
    /**
     * The compass target starts at the device's own last known position, under the label "Lokasi
     * Saya".
     */
    private val _compassTarget = MutableStateFlow(CompassTarget("Lokasi Saya", _myGps.value.latitude, _myGps.value.longitude))
    val compassTarget: StateFlow<CompassTarget> = _compassTarget

    /**
     * kotlinx Mutex suspends rather than blocks, so coroutines wait their turn instead of running
     * these sections at the same time.
     */
    private val relayRegistrationMutex = Mutex()
    private val chatReadMutex = Mutex()
    /**
     * Plain mutable maps keyed by target id hold the time of the last ping and the last mesh check
     * for each target.
     */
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
            winner ?: newKey
        }

        val keyBytes = CryptoManager.decodeBase64(keyB64)
        // True only when the passed group had no key, so invites go out from the call that found
        // the key blank.
        val keyIsNew = keyB64 != group.groupKeyB64

        if (keyIsNew) {
            // Members come from the comma-separated list, skipping blank entries and the local
            // user.
            val others = group.memberIdsCsv.split(",").filter { it.isNotBlank() && it != _identity.value.userId }
            val me = _identity.value
            for (otherId in others) {
                // A member without a saved contact gets no invite, because there is no public key
                // to derive a pair key from.
                val other = db.contactDao().findByUserId(otherId) ?: continue
                // The key derived from our private key and the peer's public key both wraps the
                // group key and encrypts the whole invite payload.
                val pairAesKey   = CryptoManager.derivePeerAes128Key(me.privateKeyB64, other.publicKeyB64)
                val wrappedKeyB64 = CryptoManager.encodeBase64(CryptoManager.wrapGroupKey(keyBytes, pairAesKey))
                val invitePayload = "GRP|${group.groupId}|${group.name}|${group.memberIdsCsv}|$wrappedKeyB64"
                // Each invite gets a random id prefixed gkey_ and is sent as an ephemeral
                // group_invite message to that one member.
                relay.sendEphemeralMessage(
                    msgId      = "gkey_${UUID.randomUUID()}",
                    senderId   = me.userId,
                    targetId   = otherId,
                    ciphertextB64 = CryptoManager.encodeBase64(
                        CryptoManager.encryptAes128Gcm(invitePayload.toByteArray(Charsets.UTF_8), pairAesKey),
                    ),
                    kind = "group_invite",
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
            val wasCrowd = Ref.BooleanRef().apply { element = isCrowdMode.value }
            isCrowdMode.collect(CrowdModeTransitionCollector(wasCrowd, this@DalveFenViewModel))
        }
    }

    /*
     * Drives the app's background relay sync from a view model. A loop on the IO dispatcher repeats
     * every three seconds. Each pass refreshes connectivity and GPS, purges expired stories and, when
     * the relay answers its health probe, registers the user before syncing contacts, receipts, outbox
     * and messages. Registration is serialized by a mutex and throttled through shared timestamp and
     * error fields. It recovers the session once on an HTTP 409 conflict.
     */

    /**
     * Runs until viewModelScope is cancelled, and only syncs when online, reachable, registered
     * and not in manual crowd mode.
     */
    private fun startBackgroundLoops() {
        viewModelScope.launch(Dispatchers.IO) {
            startMeshService()
            while (isActive) {
                val online = app.connectivityObserver.refresh()
                val freshGps = app.locationHelper.getLastKnownSnapshot()
                // Jangan timpa GPS valid dengan fallback dari locationHelper
                if (freshGps.isDefaultFallback && !_myGps.value.isDefaultFallback) {
                    // Keeps the stored snapshot and only recomputes its health, so a fallback fix
                    // never replaces a real one.
                    _gpsHealth.value = buildGpsHealth(_myGps.value)
                } else {
                    applyGpsUpdate(freshGps)
                }
                // Deletes every story whose expiry is before the current clock time, on every
                // pass.
                db.storyDao().deleteExpired(System.currentTimeMillis())
                if (online) {
                    val reachable = relay.probeHealth()
                    _relayReachable.value = reachable
                    if (reachable) {
                        val registerResult = ensureRelayRegistered()
                        if (registerResult.isSuccess && !manualCrowdMode.value) {
                            // Hanya pull kontak+grup dari server (lalu push balik) sekali per sesi
                            if (!contactsSyncedThisSession) {
                                contactsSyncedThisSession = true
                                restoreContactsFromServer()
                                relay.pushContacts(
                                    ownerId = _identity.value.userId,
                                    contacts = db.contactDao().getAll(),
                                    groups = db.groupDao().getAll(),
                                    replace = false,
                                )
                            }
                            // Kirim read-receipt yang masih tertunda.
                            sendPendingOnlineReadReceipts()
                            // Kirim outbox + pull pesan — setiap cycle 3 detik
                            resendPendingOutbox()
                            syncFromRelayServerInternal()
                            refreshContactsAndNamesFromServer()
                        }
                    } else {
                        // Forces a fresh registration attempt once the relay answers again.
                        isRegisteredOnRelay = false
                    }
                } else {
                    _relayReachable.value = false
                }
                delay(3_000)
            }
        }
    }

    fun clearBanner() {
        _statusBanner.value = null
    }

    /**
     * Serialized by the mutex so concurrent callers never register twice. force skips only the
     * retry wait, not the online or already-registered checks.
     */
    private suspend fun ensureRelayRegistered(force: Boolean = false): Result<String> = relayRegistrationMutex.withLock {
        if (isRegisteredOnRelay) return@withLock Result.success("")
        if (!isOnline.value) return@withLock Result.failure(IllegalStateException("Tidak ada koneksi internet"))
        val now = System.currentTimeMillis()
        // Example: last attempt at 100000 ms with no server delay gives allowedAt 160000, so a
        // call at 130000 returns the previous error.
        val allowedAt = maxOf(relayRegistrationRetryAtMs, lastRelayRegistrationAttemptAtMs + 60_000L)
        if (!force && now < allowedAt) {
            return@withLock Result.failure(lastRelayRegistrationError ?: IllegalStateException("Pendaftaran akun Relay sedang menunggu percobaan ulang"))
        }
        // Stamped before the network call, so a slow or failing call still starts the 60 s window.
        lastRelayRegistrationAttemptAtMs = now
        val identity = _identity.value
        var result = relay.registerUserResult(identity)
        // HTTP 409: pulihkan sesi akun, lalu daftar ulang
        result.exceptionOrNull()?.message?.let { errMsg ->
            if (errMsg.contains("HTTP 409")) {
                // On a conflict, recovery runs once and registration is retried once. A failed
                // recovery is folded into a single combined error message.
                val recoveryResult = relay.recoverUserSession(identity)
                result = when {
                    recoveryResult.isSuccess -> relay.registerUserResult(identity)
                    else -> Result.failure(IllegalStateException("$errMsg; pemulihan akun gagal: ${recoveryResult.exceptionOrNull()?.message ?: "kesalahan Relay"}"))
                }
            }
        }
        isRegisteredOnRelay = result.isSuccess
        lastRelayRegistrationError = result.exceptionOrNull()
        if (result.isSuccess) {
            relayRegistrationRetryAtMs = 0L
        } else {
            val detail = result.exceptionOrNull()?.message.orEmpty()
            // The delay comes from a Retry-After header in the error text, otherwise from the
            // Indonesian "try again in N seconds" phrase. Example: "Retry-After: 0" is raised to 1
            // s, and no match gives 60 s.
            val retrySeconds = Regex("""Retry-After:\s*(\d+)""", RegexOption.IGNORE_CASE)
                .find(detail)
                ?.groupValues
                ?.getOrNull(1)
                ?.toLongOrNull()
                ?: Regex("""Coba lagi dalam\s+(\d+)\s+detik""", RegexOption.IGNORE_CASE)
                    .find(detail)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toLongOrNull()
            relayRegistrationRetryAtMs = now + (retrySeconds?.coerceAtLeast(1L) ?: 60L) * 1000L
        }
        result
    }

    /**
     * Turns a registration error into banner text. It adds deployment advice only when session
     * recovery failed with HTTP 404, and otherwise passes the message through or uses a default.
     */
    private fun relaySessionFailureText(error: Throwable?): String {
        val message = error?.message ?: "pendaftaran akun gagal"
        return when {
            message.contains("pemulihan akun gagal") && message.contains("HTTP 404") ->
                "$message. Endpoint pemulihan belum tersedia di Relay produksi; deploy relay.php terbaru lalu coba Sinkron Sekarang."
            else -> message
        }
    }

    /*
     * The view model queues encrypted outgoing messages for a relay and sends them in order.
     * resendPendingOutbox takes pending online messages that have no outbox row yet. It encrypts each
     * body with a group key, or with a key derived from the local private key and the contact's public
     * key, and writes one outbox row per recipient before calling flushOutbox. flushOutbox sends the
     * queued rows through the relay client and clears each one that succeeds. Both steps read the
     * sender id and private key from the identity state flow.
     */
    /* ---------- Online outbox (antrean pesan untuk relay) ---------- */

    private suspend fun enqueueOutbox(
        outboxMsgId: String,
        localMsgId: String,
        targetId: String,
        groupId: String?,
        kind: String,
        ciphertextB64: String,
        mediaLocalPath: String? = null,
        mediaMime: String? = null
    ) {
        db.onlineOutboxDao().enqueue(
            OnlineOutboxEntity(
                msgId = outboxMsgId,
                localMsgId = localMsgId,
                targetId = targetId,
                groupId = groupId,
                kind = kind,
                ciphertextB64 = ciphertextB64,
                mediaLocalPath = mediaLocalPath,
                mediaMime = mediaMime
            )
        )
    }

    private suspend fun resendPendingOutbox() {
        val current = _identity.value
        val pending = db.messageDao().pendingOutgoingOnline()
        for (msg in pending) {
            // A message whose own id already has an outbox row is not queued again.
            if (db.onlineOutboxDao().exists(msg.msgId)) continue
            val group = db.groupDao().findById(msg.chatId)
            val contact = db.contactDao().findByUserId(msg.chatId)
            // If the chat id matches both a group and a contact, the group key wins. If it matches
            // neither, the message is skipped and stays pending.
            val aesKeyBytes = when {
                group != null -> groupKey(group)
                contact != null -> CryptoManager.derivePeerAes128Key(
                    current.privateKeyB64, contact.publicKeyB64
                )
                else -> continue
            }
            // The body is encrypted once per message, so every recipient of a group message gets
            // the same ciphertext.
            val cipherB64 = CryptoManager.encodeBase64(
                CryptoManager.encryptAes128Gcm(msg.body.toByteArray(Charsets.UTF_8), aesKeyBytes)
            )
            val isImage = msg.kind == "image"
            val eventType = when {
                group != null && isImage -> "group_image"
                group != null -> "group_text"
                isImage -> "chat_image"
                else -> "chat_text"
            }
            // For example, memberIdsCsv " a, b,,me,a" with local user id "me" yields [a, b]:
            // entries are trimmed, and blanks, the sender and duplicates are removed.
            val recipients = when (group) {
                null -> listOf(msg.chatId)
                else -> group.memberIdsCsv.split(",")
                    .map { it.trim() }
                    .filter { it.isNotBlank() && it != current.userId }
                    .distinct()
            }
            for (rid in recipients) {
                enqueueOutbox(
                    outboxMsgId = if (group != null) "${msg.msgId}_$rid" else msg.msgId,
                    localMsgId = msg.msgId,
                    targetId = rid,
                    groupId = group?.groupId,
                    kind = eventType,
                    ciphertextB64 = cipherB64,
                    mediaLocalPath = msg.mediaLocalPath,
                    mediaMime = if (isImage) "image/jpeg" else null
                )
            }
        }
        // The flush runs even when nothing new was queued, so rows left over from earlier failures
        // are retried.
        flushOutbox()
    }

    private suspend fun flushOutbox() {
        val current = _identity.value
        val queued = db.onlineOutboxDao().pending()
        for (entry in queued) {
            // If the media file is gone, the entry is still sent, just without image bytes.
            val imageBytes = entry.mediaLocalPath?.let { path ->
                val file = File(path)
                if (file.exists()) file.readBytes() else null
            }
            val ok = relay.sendEphemeralMessage(
                msgId = entry.msgId,
                senderId = current.userId,
                targetId = entry.targetId,
                ciphertextB64 = entry.ciphertextB64,
                kind = entry.kind,
                groupId = entry.groupId,
                mediaBytes = imageBytes,
                mediaMime = entry.mediaMime
            )
            if (ok) {
                // The outbox row is removed before the message is marked sent, and both happen
                // only after the relay reports success.
                db.onlineOutboxDao().remove(entry.msgId)
                db.messageDao().markSentToRelay(listOf(entry.localMsgId))
            } else {
                // Stop at the first failed send; the rest stays queued for the next flush
                db.onlineOutboxDao().recordAttempt(entry.msgId, System.currentTimeMillis())
                // Breaking here keeps later entries from being sent ahead of an earlier failed
                // one.
                break
            }
        }
    }

    /*
     * Holds the app-lock state (enabled flags, lock mode, locked chat set) and the current chat
     * selection for the UI, and keeps them in step with the shared app object's unlocked flag and
     * foreground chat id. Selecting a chat records it as the foreground chat, then marks it read.
     * Marking read pushes pending read receipts before it saves the change, so they reach the
     * relay. The PIN setup methods return null on success or a user-facing error message, checking
     * their inputs in order before anything is saved.
     */

    /**
     * Sends nothing unless registered, online and not in crowd mode. Pending receipts go in
     * batches of 200, so 450 give batches of 200, 200 and 50. Each batch is marked sent only after
     * the relay accepts it. The first failure stops the loop, so that batch and all later ones
     * stay pending for the next call.
     */
    private suspend fun sendPendingOnlineReadReceipts() {
        if (!isRegisteredOnRelay || !isOnline.value || isCrowdMode.value) return
        for (chunk in db.messageDao().pendingOnlineReadReceipts().chunked(200)) {
            val msgIds = chunk.map { it.msgId }
            if (!relay.sendReadReceipts(_identity.value.userId, msgIds)) break
            db.messageDao().markReadReceiptsSent(msgIds)
        }
    }

    // --- Navigasi ---
    fun selectChat(chatId: String?) {
        _selectedChatId.value = chatId
        // Set before markChatRead runs, because its guard requires the foreground chat id to equal
        // the chat being marked.
        app.activeForegroundChatId = chatId
        chatId?.let { markChatRead(it) }
    }

    // Chat hanya ditandai terbaca bila aplikasi di foreground, chat itu sedang
    // tampil, dan aplikasi tidak terkunci.
    fun markChatRead(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Only LOCKED blocks marking, so a DECOY session still marks chats read.
            if (!app.isAppInForeground ||
                app.activeForegroundChatId != chatId ||
                _appLockMode.value == AppLockMode.LOCKED
            ) return@launch
            // The mutex makes the unread check and the mark one step, so concurrent calls for the
            // same chat do not both see unread messages and send receipts twice.
            chatReadMutex.withLock {
                val changed = db.messageDao().unreadMessagesForChat(chatId).isNotEmpty()
                if (changed) {
                    if (!isCrowdMode.value) sendPendingOnlineReadReceipts()
                    db.messageDao().markChatRead(chatId)
                }
            }
        }
    }

    fun updateForegroundChatVisibility(visibleChatId: String?) {
        app.activeForegroundChatId = visibleChatId
    }

    fun configureAppLock(mainPin: String, confirmPin: String, decoyPin: String): String? {
        val main = mainPin.trim()
        val decoy = decoyPin.trim()
        // Checks run in order and the first failure is returned. Nothing is saved until all four
        // pass, and success also unlocks the app.
        if (!APP_LOCK_PIN_REGEX.matches(main)) return "PIN utama harus 4-8 digit angka"
        if (main != confirmPin.trim()) return "Ulangi PIN utama tidak cocok"
        if (!APP_LOCK_PIN_REGEX.matches(decoy)) return "PIN samaran harus 4-8 digit angka"
        if (main == decoy) return "PIN samaran harus berbeda dari PIN utama"
        prefs.setAppLockPins(main, decoy)
        _appLockEnabled.value = true
        _decoyPinEnabled.value = true
        _appLockMode.value = AppLockMode.UNLOCKED
        app.isAppUnlocked = true
        _statusBanner.value = "PIN aplikasi berhasil disimpan"
        return null
    }

    fun configureMainPin(mainPin: String, confirmPin: String, currentPin: String = ""): String? {
        val main = mainPin.trim()
        if (!APP_LOCK_PIN_REGEX.matches(main)) return "PIN harus terdiri dari 4-8 digit angka"
        if (main != confirmPin.trim()) return "Ulangi PIN tidak cocok"
        // The new main PIN is checked against the stored decoy, since two equal PINs could not be
        // told apart at unlock.
        if (prefs.matchesDecoyPin(main)) return "PIN utama harus berbeda dari PIN samaran"
        // The current PIN is only demanded once a lock exists, so the first setup needs none. It
        // must verify as MAIN; the decoy PIN is rejected.
        if (prefs.hasAppLock() && prefs.verifyAppLockPin(currentPin.trim()) != AppLockPinResult.MAIN) {
            return "PIN saat ini salah"
        }
        prefs.setMainPin(main)
        _appLockEnabled.value = true
        _appLockMode.value = AppLockMode.UNLOCKED
        app.isAppUnlocked = true
        _statusBanner.value = "PIN aplikasi berhasil disimpan"
        return null
    }

    fun configureDecoyPin(mainPin: String, decoyPin: String): String? {
        val main = mainPin.trim()
        val decoy = decoyPin.trim()
        // A decoy can only be added on top of an existing lock, and only with the correct main
        // PIN.
        if (!prefs.hasAppLock()) return "Atur PIN aplikasi terlebih dahulu"
        if (prefs.verifyAppLockPin(main) != AppLockPinResult.MAIN) return "PIN utama salah"
        if (!APP_LOCK_PIN_REGEX.matches(decoy)) return "PIN samaran harus terdiri dari 4-8 digit angka"
        if (main == decoy) return "PIN samaran harus berbeda dari PIN utama"
        prefs.setDecoyPin(decoy)
        _decoyPinEnabled.value = true
        _statusBanner.value = "PIN samaran berhasil diatur"
        return null
    }

    fun disableAppLock(currentPin: String): String? {
        if (!prefs.hasAppLock()) return "PIN aplikasi belum diatur"
        if (prefs.verifyAppLockPin(currentPin.trim()) != AppLockPinResult.MAIN) return "PIN utama salah"
        prefs.clearAppLock()
        _appLockEnabled.value = false
        _decoyPinEnabled.value = false
        _appLockMode.value = AppLockMode.UNLOCKED
        app.isAppUnlocked = true
        _statusBanner.value = "PIN Samaran dimatikan"
        return null
    }

    fun unlockWithPin(pin: String): String? {
        // With no lock configured, any input unlocks.
        if (!prefs.hasAppLock()) {
            _appLockMode.value = AppLockMode.UNLOCKED
            app.isAppUnlocked = true
            return null
        }
        return when (prefs.verifyAppLockPin(pin.trim())) {
            AppLockPinResult.MAIN -> {
                _appLockMode.value = AppLockMode.UNLOCKED
                app.isAppUnlocked = true
                null
            }
            // The decoy PIN opens the UI in DECOY mode while the app object stays marked as
            // locked.
            AppLockPinResult.DECOY -> {
                _appLockMode.value = AppLockMode.DECOY
                app.isAppUnlocked = false
                null
            }
            AppLockPinResult.REJECTED -> "PIN salah"
        }
    }

    fun lockApp() {
        if (!prefs.hasAppLock()) return
        // Selection, pending open event and foreground id are cleared before locking, so no chat
        // stays on screen and markChatRead's guard fails for every chat.
        _selectedChatId.value = null
        _openChatEvent.value = null
        app.activeForegroundChatId = null
        _appLockMode.value = AppLockMode.LOCKED
        app.isAppUnlocked = false
    }

    fun unlockWithBiometric() {
        if (!prefs.hasAppLock()) return
        _appLockMode.value = AppLockMode.UNLOCKED
        app.isAppUnlocked = true
    }

    fun onActivityPaused() {
        // Only an UNLOCKED session relocks on pause; a DECOY session is left as it is.
        if (prefs.hasAppLock() && _appLockMode.value == AppLockMode.UNLOCKED) lockApp()
    }

    fun toggleChatLock(chatId: String, locked: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // The same id is written to both the contact and group tables, since a chat id may
            // belong to either.
            db.contactDao().setLocked(chatId, locked)
            db.groupDao().setLocked(chatId, locked)
            val updated = if (locked) prefs.lockedChatIds + chatId else prefs.lockedChatIds - chatId
            prefs.lockedChatIds = updated
            _lockedChatIds.value = updated
            // Locking the chat now on screen clears the selection on the main thread, the same way
            // lockApp does.
            if (locked && _selectedChatId.value == chatId) withContext(Dispatchers.Main) {
                clearChatSelection()
                _openChatEvent.value = null
            }
        }
    }

    fun openChatFromNotification(chatId: String) {
        // selectChat runs first so the chat is already foreground and marked read before the open
        // event is sent.
        selectChat(chatId)
        _openChatEvent.value = chatId
    }
    fun clearOpenChatEvent() { _openChatEvent.value = null }

    /*
     * Holds the UI state for chat connectivity, the crowd (mesh) mode switch, onboarding flags,
     * profile edits and backups, and exposes it to the screens as read-only StateFlows. Most actions
     * either send an action Intent to MeshForegroundService, write a flag to the identity preferences,
     * or run relay and database work in viewModelScope on the IO dispatcher. Almost every path ends by
     * writing a human-readable line to the status banner, so the banner shows whichever action
     * finished last. Mesh actions check meshReadiness first, so permissions must be granted before the
     * service is started or refreshed.
     */

    /**
     * The choice is saved to prefs before it is applied, so it survives a restart. Every branch
     * refreshes the mesh transports. Only the crowd-mode branch, taken when enabled is true or the
     * device is offline, closes the relay WebSocket. For example, enabled=false while online with
     * the relay unreachable keeps the mesh running and reports emergency mode.
     */
    fun toggleCrowdMode(enabled: Boolean) {
        prefs.manualCrowdMode = enabled
        _manualCrowdMode.value = enabled

        if (!enabled && isOnline.value) {
            if (!_relayReachable.value) {
                refreshMeshTransports()
                _statusBanner.value = "Internet ada, tetapi server relay mati: tetap Mode Darurat (Mesh + antrean kirim ulang)"
            } else {
                refreshMeshTransports()
                _statusBanner.value = "Mode Hybrid aktif (Ephemeral Cloud Relay + Gateway Mesh)"
            }
        } else {
            refreshMeshTransports()
            relay.disconnectWebSocket()
            // The banner wording depends on mesh readiness at this moment, telling the user to
            // enable Bluetooth and GPS when the mesh is not ready.
            _statusBanner.value = if (app.meshReadiness.state.value.isReady()) {
                "Mode Kerumunan aktif: Mesh BLE & Wi-Fi Direct dinyalakan"
            } else {
                "Mode Kerumunan aktif, tetapi Mesh belum siap. Ketuk badge Mesh untuk mengaktifkan Bluetooth & GPS."
            }
        }
    }

    /**
     * Does nothing until permissions are granted. runCatching swallows any exception thrown when
     * the platform refuses to start a foreground service, so a failed start leaves no error in
     * state.
     */
    fun startMeshService() {
        if (!app.meshReadiness.state.value.permissionsGranted) return
        val intent = Intent(app, MeshForegroundService::class.java).apply {
            action = MeshForegroundService.ACTION_START
        }
        runCatching { app.startForegroundService(intent) }
    }

    /**
     * Without permissions it only re-reads readiness and sends no Intent. The service is then left
     * as it is, and a later call after permissions are granted sends the refresh.
     */
    fun refreshMeshTransports() {
        if (!app.meshReadiness.state.value.permissionsGranted) {
            app.meshReadiness.refresh()
            return
        }
        val intent = Intent(app, MeshForegroundService::class.java).apply {
            action = MeshForegroundService.ACTION_REFRESH_MESH
        }
        runCatching { app.startForegroundService(intent) }
    }

    fun onPermissionsResult() {
        refreshMeshReadinessAndMaybeStart()
    }

    fun refreshMeshReadiness() {
        app.meshReadiness.refresh()
    }

    /**
     * Refreshes first, so the permission check below sees the result of a grant the user has just
     * made.
     */
    fun refreshMeshReadinessAndMaybeStart() {
        app.meshReadiness.refresh()
        if (app.meshReadiness.state.value.permissionsGranted) {
            refreshMeshTransports()
        }
    }

    fun getMeshOnboardingSeen(): Boolean = prefs.meshOnboardingSeen
    fun getMeshOnboardingDismissed(): Boolean = prefs.meshOnboardingDismissed
    fun getBackgroundLocationRequested(): Boolean = prefs.backgroundLocationRequested
    fun getBackgroundLocationPromptDismissed(): Boolean = prefs.backgroundLocationPromptDismissed

    fun markMeshOnboardingSeen() { prefs.meshOnboardingSeen = true }
    fun deferMeshOnboarding() {
        prefs.meshOnboardingSeen = true
        prefs.meshOnboardingDismissed = true
    }
    fun markBackgroundLocationRequested() { prefs.backgroundLocationRequested = true }
    fun dismissBackgroundLocationPrompt() { prefs.backgroundLocationPromptDismissed = true }

    /**
     * Returns true when no reminder is needed, either because background location is already
     * granted or because the reminder was shown before. The shown flag is written only after a
     * successful show, so a notification that could not be shown is tried again on the next call.
     */
    fun maybeShowBackgroundLocationReminder(): Boolean {
        if (app.meshReadiness.state.value.backgroundLocationGranted) return true
        if (prefs.backgroundLocationReminderShown) return true
        val shown = app.incomingNotifier.showBackgroundLocationReminder()
        if (shown) prefs.backgroundLocationReminderShown = true
        return shown
    }

    fun runOnlineConnectionTest() {
        viewModelScope.launch(Dispatchers.IO) {
            // copy keeps the previous result fields visible while the new test is running.
            _onlineTestState.value = _onlineTestState.value.copy(
                testing = true,
                summary = "Menguji koneksi ke Relay Server..."
            )
            val deviceOnline = app.connectivityObserver.refresh()
            val health = relay.checkHealthAndStats()
            // Registration is forced only when the health check reached the server, so an
            // unreachable relay is never asked to register.
            val registered = if (!health.reachable) {
                false
            } else {
                ensureRelayRegistered(force = true).isSuccess
            }
            // The checks run in order, so an unreachable server is reported ahead of a failed
            // registration. The latency and user counts from the health check are quoted only in
            // the reachable branches.
            val statusMessage = when {
                !health.reachable -> "Gagal terhubung ke ${prefs.relayBaseUrl}: ${health.errorMessage ?: "server tidak terjangkau"}"
                !registered -> "Relay terjangkau (${health.latencyMs} ms), tetapi sesi akun gagal dipulihkan: ${lastRelayRegistrationError?.message ?: "pendaftaran ditolak"}"
                else -> "Siap chat online! Latency ${health.latencyMs} ms • ${health.registeredUsers} pengguna terdaftar"
            }
            // Replaces the whole state rather than copying it, so no value from an earlier test
            // survives.
            _onlineTestState.value = OnlineConnectionTestState(
                testing = false,
                checked = true,
                internetActive = deviceOnline,
                relayReachable = health.reachable,
                registeredOnRelay = registered,
                latencyMs = health.latencyMs,
                registeredUsers = health.registeredUsers,
                queuedMessages = health.queuedMessages,
                summary = statusMessage
            )
            _statusBanner.value = statusMessage
        }
    }

    fun testConnection() = runOnlineConnectionTest()

    fun runOfflineConnectionTest() {
        refreshMeshTransports()
        _statusBanner.value = "Radar Offline (BLE 2.4GHz & Wi-Fi Direct) diaktifkan untuk pengujian"
    }

    /**
     * Unlike start and refresh, this uses startService and has no permission guard, so a stop can
     * be sent at any time.
     */
    fun stopMeshService() {
        val intent = Intent(app, MeshForegroundService::class.java).apply {
            action = MeshForegroundService.ACTION_STOP
        }
        runCatching { app.startService(intent) }
    }

    fun updateProfileAndRegister(displayName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The profile is stored locally and published to identity before the relay call, so
            // the UI shows the new name even when registration fails.
            val updated = prefs.updateProfile(displayName)
            _identity.value = updated
            val result = relay.registerUserResult(updated)
            isRegisteredOnRelay = result.isSuccess
            _statusBanner.value = if (result.isSuccess) "Terdaftar no relay dengan PIN ${updated.userId}" else "Profil disimpan lokal (server relay belum terjangkau: ${result.exceptionOrNull()?.message ?: "offline"})"
        }
    }

    /** A new PIN user id (and mesh id); the loop registers it with the relay on its next pass. */
    fun regeneratePin() {
        viewModelScope.launch(Dispatchers.IO) {
            _identity.value = prefs.regeneratePin()
            isRegisteredOnRelay = false
            lastRelayRegistrationAttemptAtMs = 0L
            relayRegistrationRetryAtMs = 0L
            _statusBanner.value = "PIN baru: ${_identity.value.userId}"
        }
    }

    fun updateAlias(alias: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val updated = prefs.updateAlias(alias)
            _identity.value = updated
            val result = relay.registerUserResult(updated)
            isRegisteredOnRelay = result.isSuccess
            _statusBanner.value = if (result.isSuccess) "Nama alias diperbarui" else "Alias disimpan di perangkat"
        }
    }

    fun createBackup(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            // getOrThrow inside runCatching turns both a thrown exception and a failed Result into
            // one failure branch, and the success value is the message count shown in the banner.
            val result = runCatching { backupManager.createBackup(uri, prefs).getOrThrow() }
            _statusBanner.value = result.fold(
                onSuccess = { "Backup selesai: $it pesan disimpan" },
                onFailure = { "Backup gagal: ${it.message}" }
            )
        }
    }

    /*
     * Holds the app's screen state for identity, chat settings, the Relay address and a status banner,
     * and runs backup restore, automatic backup, profile photo changes and Relay address updates. Most
     * state lives in MutableStateFlow copies that are first read from IdentityPrefs, and each action
     * writes prefs and then refreshes the matching flow. The banner flow carries the user-facing
     * result text of each action. Plain vars track the Relay registration and contact sync state,
     * which restore and a changed Relay address reset.
     */

    fun restoreBackup(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = backupManager.restoreBackup(uri, prefs)
            if (result.isFailure) {
                _statusBanner.value = "Restore gagal: ${result.exceptionOrNull()?.message}"
                return@launch
            }
            
            // This cannot throw, because the failure branch above has already returned.
            val count = result.getOrThrow()
            _identity.value = prefs.getOrCreateIdentity()
            _lockedChatIds.value = prefs.lockedChatIds
            _mutedChatIds.value = prefs.mutedChatIds
            _globalAutoLocation.value = prefs.globalAllowAutoLocation
            _manualCrowdMode.value = prefs.manualCrowdMode
            // The restored identity has to register with the Relay again.
            isRegisteredOnRelay = false
            contactsSyncedThisSession = false
            lastRelayRegistrationAttemptAtMs = 0L
            relayRegistrationRetryAtMs = 0L
            lastRelayRegistrationError = null

            // When offline, only local data is restored and every Relay step below is skipped.
            if (!isOnline.value) {
                _statusBanner.value = "Restore selesai: $count pesan dipulihkan. Sambungkan internet untuk menyambungkan akun ke Relay."
                return@launch
            }

            // onFailure is inline, so return@launch ends the whole coroutine, and contacts,
            // receipts and outbox are left alone.
            ensureRelayRegistered(true).onFailure { error ->
                _statusBanner.value = "Data berhasil dipulihkan, tetapi akun belum tersambung ke Relay: ${relaySessionFailureText(error)}"
                return@launch
            }

            restoreContactsFromServer()
            // The contact and group lists are pushed only after restoreContactsFromServer has run,
            // so server contacts are merged in first.
            relay.pushContacts(_identity.value.userId, db.contactDao().getAll(), db.groupDao().getAll(), true)
            contactsSyncedThisSession = true

            sendPendingOnlineReadReceipts()
            resendPendingOutbox()
            syncFromRelayServerInternal()
            _statusBanner.value = "Restore selesai: $count pesan dipulihkan dan sesi Relay tersambung"
        }
    }

    fun createAutomaticBackup() {
        viewModelScope.launch(Dispatchers.IO) {
            val result = backupManager.createAutomaticBackup(prefs)
            if (result.isSuccess) {
                val file = result.getOrThrow()
                // Integer division rounds down, so a 1500-byte file shows as 1 KB and any file
                // under 1024 bytes shows as 0 KB.
                _statusBanner.value = "Backup lokal tersimpan (${file.length() / 1024} KB): ${file.absolutePath}"
            } else {
                _statusBanner.value = "Backup otomatis gagal: ${result.exceptionOrNull()?.message}"
            }
        }
    }

    fun updateProfilePhoto(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val compressedBytes = ImageCompressor.compressAvatar(app, uri)
                val base64Encoded = CryptoManager.encodeBase64(compressedBytes)
                val updated = prefs.updateAvatar(base64Encoded)
                _identity.value = updated
                // When offline, isRegisteredOnRelay keeps its old value and only the local avatar
                // changes.
                if (isOnline.value) {
                    isRegisteredOnRelay = relay.registerUserResult(updated).isSuccess
                }
                _statusBanner.value = "Foto profil berhasil diperbarui"
            }.onFailure {
                _statusBanner.value = "Gagal mengubah foto profil: ${it.message}"
            }
        }
    }

    fun removeProfilePhoto() {
        viewModelScope.launch(Dispatchers.IO) {
            val updated = prefs.updateAvatar("")
            _identity.value = updated
            if (isOnline.value) {
                // Passing clearAvatar = true sets this request apart from the upload in
                // updateProfilePhoto.
                isRegisteredOnRelay = relay.registerUserResult(updated, clearAvatar = true).isSuccess
            }
            _statusBanner.value = "Foto profil dihapus"
        }
    }

    fun updateRelayUrl(url: String) {
        prefs.relayBaseUrl = url
        // The flow and the banner read the value back from prefs rather than using url, so they
        // show whatever prefs stored.
        _relayUrl.value = prefs.relayBaseUrl
        // Only these two flags are cleared here, while the retry timestamps and the last error,
        // which restoreBackup resets, keep their old values.
        isRegisteredOnRelay = false
        contactsSyncedThisSession = false
        _statusBanner.value = "Alamat Relay Server diperbarui: ${prefs.relayBaseUrl}"
    }

    /*
     * Keeps the contact and group lists in the local database in step with the relay server for the
     * current identity. Backup and sync read all local contacts and groups on the IO dispatcher and
     * push them under the identity's user id. Restore pulls the server snapshot and upserts it
     * locally. Every path checks the online flag first and stops when it is false. Only the explicit
     * backup reports its outcome in the status banner text.
     */
    /**
     * Does the same push as backupContactsToServer, but it ignores the result and changes no
     * banner text.
     */
    internal fun syncContactsToServer() {
        viewModelScope.launch(Dispatchers.IO) {
            if (!isOnline.value) return@launch
            val me = _identity.value
            val localContacts = db.contactDao().getAll()
            val localGroups = db.groupDao().getAll()
            relay.pushContacts(me.userId, localContacts, localGroups, replace = true)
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
            relay.pushContacts(me.userId, localContacts, localGroups, replace = true)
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
                relay.pushContacts(me.userId, localContacts, localGroups, replace = true)
            }
            return
        }
        // Read once and passed to every contact upsert below, both regular and incoming.
        val hidden = prefs.hiddenContactIds
        for (rc in remote.contacts) {
            upsertRemoteContact(rc, me.userId, hidden, allowCreate = true)
        }
        for (rc in remote.incomingContacts) {
            upsertRemoteContact(rc, me.userId, hidden, allowCreate = true)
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
                    memberIdsCsv = rg.memberIdsCsv,
                    groupKeyB64 = existing?.groupKeyB64.orEmpty(),
                    createdAt = rg.createdAt.takeIf { it > 0L } ?: existing?.createdAt ?: System.currentTimeMillis()
                )
            )
        }
    }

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

    /**
     * Sinkronisasi dari relay:
     * 1) pull pesan antrean beserta receipt
     * 2) pull & simpan stories
     */
    private suspend fun syncFromRelayServerInternal() {
        val me = _identity.value

        // 1) Pull messages + receipts (delivered/read) dari relay
        val pull = relay.pullMessagesAndReceipts(me.userId)

        if (pull.deliveredMsgIds.isNotEmpty()) {
            db.messageDao().markDelivered(pull.deliveredMsgIds)
            relay.ackDeliveryReceipts(me.userId, pull.deliveredMsgIds)
        }

        if (pull.readReceipts.isNotEmpty()) {
            val readOutgoingMsgIds = mutableSetOf<String>()
            for (receipt in pull.readReceipts) {
                val targetMsgId = receipt.msgId.removeSuffix("_${receipt.readerId}")
                val entity = db.messageDao().findByMsgId(targetMsgId) ?: db.messageDao().findByMsgId(receipt.msgId)
                if (entity != null && !entity.isIncoming) {
                    val maybeGroup = db.groupDao().findById(entity.chatId)
                    if (maybeGroup == null) {
                        readOutgoingMsgIds.add(entity.msgId)
                    }
                }
            }
            // Hanya pesan keluar ke kontak (bukan grup) yang ditandai sudah dibaca.
            if (readOutgoingMsgIds.isNotEmpty()) {
                db.messageDao().markOutgoingRead(readOutgoingMsgIds.toList())
            }
            relay.ackReadReceipts(me.userId, pull.readReceipts.map { it.msgId }.distinct())
        }

        if (pull.messages.isNotEmpty()) {
            val ackIds = mutableListOf<String>()

            for (e in pull.messages) {
                var sender = db.contactDao().findByUserId(e.senderId)

                // ── AUTO-ADD USER JIKA BELUM ADA DI KONTAK ──
                // Kita persist pesan walaupun pengirim belum ada di kontak aktif.
                // Jika lookup relay gagal, pesan tetap masuk tanpa dekripsi.
                val signalKind = setOf("presence_check", "presence_reply")

                if (sender == null && e.senderId != me.userId && e.kind !in signalKind) {
                    // Cek apakah user ini disembunyikan
                    val isHidden = prefs.hiddenContactIds.any { it.equals(e.senderId.trim(), ignoreCase = true) }
                    if (!isHidden) {
                        val searchResult = relay.searchUser(e.senderId)
                        if (searchResult != null) {
                            val meshIdHex = searchResult.meshIdHex.ifBlank {
                                CryptoManager.deriveMeshId8BytesFromString(searchResult.userId)
                                    .joinToString("") { "%02x".format(it) }
                            }
                            val autoContact = ContactEntity(
                                userId = searchResult.userId,
                                username = searchResult.username.ifBlank { searchResult.userId },
                                displayName = searchResult.displayName,
                                publicKeyB64 = searchResult.publicKey,
                                meshIdHex = meshIdHex,
                                avatarB64 = searchResult.avatarB64,
                            )
                            db.contactDao().upsert(autoContact)
                            sender = autoContact // Seketika gunakan untuk dekripsi di bawah

                            _statusBanner.value = "Pesan baru dari ${autoContact.displayName} (ditambahkan ke daftar teman)"
                        }
                    }
                }
                // ───────────────────────────────────────────

                if (e.kind == "mesh_relay") {
                    val cipherBytes = CryptoManager.decodeBase64(e.ciphertextB64)
                    app.meshEngine.handleIncomingMeshBytes(cipherBytes)
                    ackIds.add(e.msgId)
                    continue
                }

                val text = if (e.groupId != null && (e.kind == "group_text" || e.kind == "group_image")) {
                    val groupId = e.groupId
                    runCatching {
                        val group = db.groupDao().findById(groupId)
                        val key = if (group != null) {
                            groupKey(group) ?: CryptoManager.deriveGroupAes128Key(groupId)
                        } else {
                            CryptoManager.deriveGroupAes128Key(groupId)
                        }
                        String(
                            CryptoManager.decryptAes128Gcm(
                                CryptoManager.decodeBase64(e.ciphertextB64),
                                key
                            ),
                            Charsets.UTF_8
                        )
                    }.getOrElse { "[Pesan grup terenkripsi]" }
                } else if (sender != null) {
                    runCatching {
                        val peerKey = CryptoManager.derivePeerAes128Key(me.privateKeyB64, sender.publicKeyB64)
                        String(
                            CryptoManager.decryptAes128Gcm(
                                CryptoManager.decodeBase64(e.ciphertextB64),
                                peerKey
                            ),
                            Charsets.UTF_8
                        )
                    }.getOrElse { "[Pesan terenkripsi]" }
                } else {
                    "[Pesan dari ${e.senderId}]"
                }

                // ── UNDANGAN GRUP: "x|groupId|namaGrup|anggotaCsv|kunciTerbungkusB64" ──
                if (e.kind == "group_invite") {
                    val parts = text.split("|")
                    val inviteGroupId = parts.getOrNull(1)?.trim()
                    val inviteGroupName = parts.getOrNull(2)?.trim()
                    val inviteMembersCsv = parts.getOrNull(3)?.trim() ?: ""
                    val wrappedKeyB64 = parts.getOrNull(4)?.trim() ?: ""
                    val groupKeyB64 = runCatching {
                        val inviter = sender ?: error("Pengirim grup tidak dikenal")
                        val peerKey = CryptoManager.derivePeerAes128Key(me.privateKeyB64, inviter.publicKeyB64)
                        CryptoManager.encodeBase64(
                            CryptoManager.unwrapGroupKey(CryptoManager.decodeBase64(wrappedKeyB64), peerKey)
                        )
                    }.getOrElse { "" }

                    if (!inviteGroupId.isNullOrBlank() && !inviteGroupName.isNullOrBlank()) {
                        val inviteMeshIdHex = CryptoManager.toHex(CryptoManager.deriveMeshId8BytesFromString(inviteGroupId))
                        // Kunci tak bisa dibuka: buat kunci grup baru
                        val keyB64 = groupKeyB64.ifBlank { CryptoManager.encodeBase64(CryptoManager.newGroupKey()) }
                        db.groupDao().upsert(
                            GroupEntity(inviteGroupId, inviteGroupName, inviteMeshIdHex, inviteMembersCsv, keyB64)
                        )
                        val inviterName = sender?.displayName ?: e.senderId
                        app.maybeNotifyIncomingMessage(
                            inviteGroupId,
                            inviteGroupName,
                            "$inviterName menambahkan Anda ke grup $inviteGroupName",
                            false,
                            false
                        )
                    }
                    ackIds.add(e.msgId)
                    continue
                }

                // Auto-persist grup jika pesan masuk ke grup yang belum dikenal lokal.
                if (e.groupId != null) {
                    val groupId = e.groupId
                    if (db.groupDao().findById(groupId) == null) {
                        val membersCsv = listOf(me.userId, e.senderId).distinct().joinToString(",")
                        db.groupDao().upsert(
                            GroupEntity(
                                groupId = groupId,
                                name = "Grup ${e.groupId}",
                                meshGroupHex = CryptoManager.toHex(CryptoManager.deriveMeshId8BytesFromString(e.groupId)),
                                memberIdsCsv = membersCsv
                            )
                        )
                    }
                }

                // ── PERMINTAAN LOKASI (location_req) — auto-respons atau bubble permintaan ──
                if (e.kind == "location_req") {
                    val globalAuto = _globalAutoLocation.value
                    val shouldAuto = LocationPrivacyPolicy.shouldAutoRespond(globalAuto, sender)

                    if (shouldAuto && sender != null) {
                        // Auto-respon: ambil GPS, enkripsi, kirim location_push
                        val gpsSnapshot = app.locationHelper.getHighAccuracySnapshot(timeoutMs = 3000L)
                        _myGps.value = gpsSnapshot
                        if (!gpsSnapshot.isDefaultFallback) {
                            val locJson = LocationPayload.encode(gpsSnapshot)
                            val peerKey = CryptoManager.derivePeerAes128Key(me.privateKeyB64, sender.publicKeyB64)
                            val cipherB64 = CryptoManager.encodeBase64(
                                CryptoManager.encryptAes128Gcm(locJson.toByteArray(Charsets.UTF_8), peerKey)
                            )
                            relay.sendEphemeralMessage(
                                msgId = "loc_${UUID.randomUUID()}",
                                senderId = me.userId,
                                targetId = sender.userId,
                                ciphertextB64 = cipherB64,
                                kind = "location_push"
                            )
                            // ✨ Transparansi: hormati App Lock — jangan tumpahkan notifikasi bila terkunci.
                            if (!prefs.hasAppLock() || app.isAppUnlocked) {
                                app.locationHelper.showLocationTransparencyNotification(sender.displayName)
                            }
                            ackIds.add(e.msgId)
                            continue
                        }
                    }

                    // Fallback: bubble "minta lokasi"
                    if (sender != null) {
                        val locReqMsg = "${sender.displayName} meminta Anda membagikan lokasi."
                        val tsMs = e.createdAt * 1000.0
                        val isDupLoc = db.messageDao().hasCrossTransportDuplicate(
                            sender.userId, e.senderId, locReqMsg, false, tsMs.toLong() - 120_000L
                        )
                        if (!isDupLoc) {
                            val inserted = db.messageDao().insertIgnore(
                                MessageEntity(
                                    msgId = e.msgId,
                                    chatId = sender.userId,
                                    senderId = e.senderId,
                                    senderName = sender.displayName,
                                    body = locReqMsg,
                                    kind = "location_request",
                                    isIncoming = true,
                                    timestamp = tsMs.toLong(),
                                    readReceiptSent = false
                                )
                            )
                            if (inserted > 0L) {
                                app.maybeNotifyIncomingMessage(sender.userId, sender.displayName, locReqMsg, false, false)
                            }
                        }
                    }
                    ackIds.add(e.msgId)
                    continue
                }

                // ── Lokasi masuk (location_push) ──
                if (e.kind == "location_push") {
                    val payload = LocationPayload.decode(text)
                    val chatId = e.groupId ?: e.senderId
                    val senderName = sender?.displayName ?: e.senderId
                    if (payload != null && payload.hasLocation) {
                        val tsMs = if (payload.timestampSeconds > 0) payload.timestampSeconds * 1000L else (e.createdAt * 1000.0).toLong()
                        if (sender != null) {
                            db.contactDao().updateLastLocation(
                                contactId = sender.userId,
                                latitude = payload.latitude,
                                longitude = payload.longitude,
                                accuracyM = payload.accuracyMeters,
                                tsMs = tsMs
                            )
                        }
                        val description = LocationPayload.describe(payload)
                        val inserted = db.messageDao().insertIgnore(
                            MessageEntity(
                                msgId = e.msgId,
                                chatId = chatId,
                                senderId = e.senderId,
                                isIncoming = true,
                                kind = "location_push",
                                body = description,
                                latitude = payload.latitude,
                                longitude = payload.longitude,
                                accuracyM = payload.accuracyMeters,
                                timestamp = tsMs,
                                senderName = senderName,
                                readReceiptSent = false
                            )
                        )
                        if (inserted > 0L) {
                            app.maybeNotifyIncomingMessage(chatId, senderName, description, false, false)
                        }
                    }
                    ackIds.add(e.msgId)
                    continue
                }

                val chatId = e.groupId ?: e.senderId

                // ── HANDSHAKE PRESENCE (presence_check / presence_reply) ──
                if (e.kind == "presence_check" || e.kind == "presence_reply") {
                    if (sender != null) {
                        val peerKey = CryptoManager.derivePeerAes128Key(me.privateKeyB64, sender.publicKeyB64)
                        val plain = runCatching {
                            String(
                                CryptoManager.decryptAes128Gcm(CryptoManager.decodeBase64(e.ciphertextB64), peerKey),
                                Charsets.UTF_8
                            )
                        }.getOrElse { "" }

                        if (e.kind == "presence_check") {
                            // Balas ACK presence lewat relay
                            val ackMsg = "ONLINE_ACK:${text.removePrefix("ONLINE_CHECK:")}"
                            relay.sendEphemeralMessage(
                                msgId = "presence_reply_${UUID.randomUUID()}",
                                senderId = me.userId,
                                targetId = e.senderId,
                                ciphertextB64 = CryptoManager.encodeBase64(
                                    CryptoManager.encryptAes128Gcm(ackMsg.toByteArray(Charsets.UTF_8), peerKey)
                                ),
                                kind = "presence_reply"
                            )
                        } else if (plain.startsWith("ONLINE_ACK:")) {
                            // Update status di UI
                            _peerOnlineStatus.update { it + (sender.userId to System.currentTimeMillis()) }
                        }
                    }
                    ackIds.add(e.msgId)
                    continue
                }

                // Persistensi dedup 2-arah agar tidak ada double-bubble
                if (e.kind == "chat_text" || e.kind == "group_text") {
                    val isCrossDup = db.messageDao().hasCrossTransportDuplicate(
                        chatId = chatId,
                        senderId = e.senderId,
                        body = text,
                        viaMesh = true,
                        sinceTs = System.currentTimeMillis() - 120_000L
                    )
                    if (isCrossDup) {
                        // Duplikat yang sudah dibaca lewat transport lain: kirim read receipt
                        val isReadDup = db.messageDao().hasReadCrossTransportDuplicate(
                            chatId, e.senderId, text, true, System.currentTimeMillis() - 120_000L
                        )
                        if (isReadDup) {
                            relay.sendReadReceipts(me.userId, listOf(e.msgId))
                        }
                        ackIds.add(e.msgId)
                        continue
                    }
                }

                val mediaFilePath = e.mediaB64?.let { b64 ->
                    val bytes = CryptoManager.decodeBase64(b64)
                    mediaFileInFilesDir("${e.msgId}.jpg")?.let { outFile ->
                        outFile.writeBytes(bytes)
                        outFile.absolutePath
                    }
                }
                val senderName = sender?.displayName ?: e.senderId
                val inserted = db.messageDao().insertIgnore(
                    MessageEntity(
                        msgId = e.msgId,
                        chatId = chatId,
                        senderId = e.senderId,
                        senderName = senderName,
                        body = text,
                        kind = when (e.kind) {
                            "chat_image", "group_image" -> "image"
                            "ping" -> "ping"
                            else -> "text"
                        },
                        mediaLocalPath = mediaFilePath,
                        isIncoming = true,
                        timestamp = (1000 * e.createdAt).toLong(),
                        readReceiptSent = false
                    )
                )
                if (inserted > 0L) {
                    app.maybeNotifyIncomingMessage(chatId, senderName, text, false, false, e.kind == "ping")
                }

                ackIds.add(e.msgId)
            }

            if (relay.sendDeliveryAck(me.userId, ackIds)) {
                db.messageDao().markAckSent(ackIds)
            }
        }

        // 2) Pull stories dan simpan ke database
        relay.pullStories(me.userId).forEach { s ->
            val sender = db.contactDao().findByUserId(s.senderId)
            val group = db.groupDao().findById(s.senderId)
            val key = if (group != null) {
                groupKey(group) ?: CryptoManager.deriveGroupAes128Key(s.senderId)
            } else {
                CryptoManager.deriveGroupAes128Key(s.senderId)
            }
            val raw = runCatching {
                String(
                    CryptoManager.decryptAes128Gcm(
                        CryptoManager.decodeBase64(s.ciphertextB64),
                        key
                    ),
                    Charsets.UTF_8
                )
            }.getOrElse { "Update Status" }

            val mediaPath = s.mediaB64?.let { b64 ->
                mediaFileInFilesDir("${s.storyId}.jpg")?.let { outFile ->
                    outFile.writeBytes(CryptoManager.decodeBase64(b64))
                    outFile.absolutePath
                }
            }

            val storyTs = (s.createdAt * 1000).toLong()
            db.storyDao().upsert(
                StoryEntity(
                    storyId = s.storyId,
                    senderId = s.senderId,
                    senderName = sender?.displayName ?: s.senderId,
                    text = raw,
                    mediaLocalPath = mediaPath,
                    createdAt = storyTs,
                    expiresAt = storyTs + (24L * 60L * 60L * 1000L)
                )
            )
            relay.ackStory(me.userId, s.storyId)
        }
    }

    private fun mediaFileInFilesDir(fileName: String): File? {
        val base = app.filesDir.canonicalFile
        val outFile = File(app.filesDir, fileName)
        val resolved = outFile.canonicalFile
        return if (resolved.path.startsWith(base.path + File.separator)) outFile else null
    }

    /*
     * Turns user actions for adding contacts and managing groups into background work on the local
     * database and the relay client. Each public action checks its input on the caller's thread, then
     * launches on viewModelScope with Dispatchers.IO. It writes through the DAOs, calls
     * syncContactsToServer, and reports back through a callback switched to Dispatchers.Main or
     * through the status banner flow. The identity flow is read at the start of the contact search and
     * group creation paths, so it must be assigned before they run.
     */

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
                        withContext(Dispatchers.Main) { notifyMessage(onResult, msg) }
                        return@onSuccess
                    }
                    if (found.userId.equals(me.userId, ignoreCase = true)) {
                        withContext(Dispatchers.Main) { notifySelfAdd(onResult) }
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
                    )
                    // Removing the id from the hidden set makes a previously hidden contact
                    // visible again; upsert replaces an existing row for the same contact.
                    prefs.hiddenContactIds = prefs.hiddenContactIds - found.userId
                    db.contactDao().upsert(entity)
                    syncContactsToServer()
                    withContext(Dispatchers.Main) {
                        notifyMessageAndSuccess(onResult, "${found.displayName.ifBlank { found.userId }} (PIN ${found.userId}) ditambahkan ke Daftar Teman", onSuccess)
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
            pairContactFromQrPayload(rawQr, this@DalveFenViewModel)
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
            val id = "GRP-" + UUID.randomUUID().toString().take(4).uppercase()
            // The creator is appended and duplicates dropped, so members ["B","A"] with own id "A"
            // stay ["B","A"], size 2.
            val allMembers = (memberUserIds + me.userId).distinct()
            val membersCsv = allMembers.joinToString(",")
            val entity = GroupEntity(
                groupId = id,
                name = cleanName,
                meshGroupHex = CryptoManager.toHex(CryptoManager.deriveMeshId8BytesFromString(id)),
                memberIdsCsv = membersCsv,
                groupKeyB64 = CryptoManager.encodeBase64(CryptoManager.newGroupKey()),
            )
            db.groupDao().upsert(entity)
            syncContactsToServer()
            // Kirim undangan grup ke semua anggota (kecuali diri sendiri)
            if (!isCrowdMode.value) {
                allMembers.filter { it != me.userId }.forEach { memberId ->
                    val c = db.contactDao().findByUserId(memberId) ?: return@forEach
                    // Each invite is encrypted separately with a key derived from the own private
                    // key and that member's public key.
                    val key = CryptoManager.derivePeerAes128Key(me.privateKeyB64, c.publicKeyB64)
                    // The invite packs id, name, comma-separated members and the group key wrapped
                    // with that same pair key, separated by pipes.
                    val wrappedKeyB64 = CryptoManager.encodeBase64(CryptoManager.wrapGroupKey(CryptoManager.decodeBase64(entity.groupKeyB64), key))
                    val invite = "GRP|$id|$cleanName|$membersCsv|$wrappedKeyB64"
                    val enc = CryptoManager.encryptAes128Gcm(invite.toByteArray(Charsets.UTF_8), key)
                    relay.sendEphemeralMessage(
                        msgId = "ginv_${UUID.randomUUID()}",
                        senderId = me.userId,
                        targetId = c.userId,
                        ciphertextB64 = CryptoManager.encodeBase64(enc),
                        kind = "group_invite",
                    )
                }
            }
            // The caller gets the new id on the main thread before the banner is updated.
            withContext(Dispatchers.Main) { notifyGroupCreated(onCreated, id) }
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

    /*
     * Holds the state behind the chat screens and runs chat actions: deleting one or all chats, muting
     * chats and sending group text. Each action updates its StateFlows, which the UI observes, and
     * writes a status banner message when it finishes. Database and network work runs in
     * viewModelScope on the IO dispatcher. Group sends choose between a mesh-only path and a relay
     * path that queues unreachable recipients in the outbox and may also spread a mesh copy.
     */

    fun deleteChat(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Media paths are read before the message rows are deleted, because after deletion
            // this query would find nothing to clean up.
            val paths = db.messageDao().mediaPathsForChat(chatId)
            db.messageDao().deleteChat(chatId)
            db.onlineOutboxDao().deleteForChat(chatId)
            // If the deleted chat was the open one, both the selection and the app's foreground
            // chat id are cleared, so neither still points at a chat that no longer exists.
            if (_selectedChatId.value == chatId) {
                _selectedChatId.value = null
                app.activeForegroundChatId = null
            }
            deleteMediaFiles(paths)
            _statusBanner.value = "Riwayat obrolan dihapus dari perangkat"
        }
    }

    fun clearAllChats() {
        viewModelScope.launch(Dispatchers.IO) {
            val paths = db.messageDao().allMediaPaths()
            db.messageDao().deleteAll()
            db.onlineOutboxDao().clearAll()
            _selectedChatId.value = null
            app.activeForegroundChatId = null
            deleteMediaFiles(paths)
            _statusBanner.value = "Semua chat berhasil dibersihkan"
        }
    }

    /**
     * Each delete runs in its own runCatching, so one failing path does not stop the rest; files
     * that no longer exist are skipped.
     */
    private fun deleteMediaFiles(paths: List<String>) {
        paths.forEach { path -> runCatching { File(path).takeIf { it.exists() }?.delete() } }
    }

    fun toggleMuteChat(chatId: String) {
        // The set is rebuilt from prefs rather than from the flow. add returns false when the id
        // is already present, which turns that case into a removal. Example: with {a}, toggling a
        // gives {} (sound back on), and toggling b gives {a, b} (muted).
        val current = prefs.mutedChatIds.toMutableSet()
        if (!current.add(chatId)) current.remove(chatId)
        prefs.mutedChatIds = current
        _mutedChatIds.value = current.toSet()
        val muted = current.contains(chatId)
        _statusBanner.value = if (muted) "Notifikasi obrolan dibisukan (pesan darurat tetap masuk)" else "Notifikasi obrolan dibunyikan kembali"
    }

    fun sendGroupChatText(group: GroupEntity, text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return

        // In crowd mode only the mesh path is used: nothing is encrypted, sent to the relay, or
        // inserted here.
        if (isCrowdMode.value) {
            viewModelScope.launch(Dispatchers.IO) {
                app.meshEngine.enqueueCustomGroupMeshChat(clean, group)
                    .onSuccess { _statusBanner.value = "Pesan grup 15 kata masuk antrean mesh" }
                    .onFailure { _statusBanner.value = it.message }
            }
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            val me = _identity.value
            val key = groupKey(group)
            val encrypted = CryptoManager.encryptAes128Gcm(clean.toByteArray(Charsets.UTF_8), key)
            val ciphertext = CryptoManager.encodeBase64(encrypted)
            val messageId = "gmsg_${UUID.randomUUID()}"
            // Example: "u1, u2,,me" with me as the local user id gives [u1, u2]. Blank entries and
            // the sender are dropped.
            val recipients = group.memberIdsCsv
                .split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() && it != me.userId }
            val registration = ensureRelayRegistered()
            var relaySent = false
            // Recipients the relay could not reach are queued in the outbox below
            val relayFallback = mutableListOf<String>()
            // If registration failed, the && skips the relay call, so every recipient falls back
            // to the outbox. Each recipient gets its own id suffix on the shared message id.
            recipients.forEach { recipientId ->
                val sent = registration.isSuccess && relay.sendEphemeralMessage(
                    msgId = "${messageId}_$recipientId",
                    senderId = me.userId,
                    targetId = recipientId,
                    ciphertextB64 = ciphertext,
                    kind = "group_text",
                    groupId = group.groupId
                )
                // relaySent becomes true once any single recipient is reached, so partial delivery
                // still marks the message as sent.
                if (sent) relaySent = true else relayFallback += recipientId
            }

            // The local row stores the plaintext body under the base message id. insertIgnore
            // leaves any existing row with that id untouched.
            db.messageDao().insertIgnore(
                MessageEntity(
                    msgId = messageId,
                    chatId = group.groupId,
                    senderId = me.userId,
                    senderName = me.displayName,
                    body = clean,
                    kind = "text",
                    isIncoming = false,
                    timestamp = System.currentTimeMillis(),
                    deliveryStatus = if (relaySent) 1 else 0
                )
            )

            // Outbox entries reuse the same per-recipient ids that the relay attempts used, and
            // keep the base id as the message link.
            relayFallback.forEach { recipientId ->
                enqueueOutbox("${messageId}_$recipientId", messageId, recipientId, group.groupId, "group_text", ciphertext)
            }

            // Also spread a mesh copy when the text passes the offline chat rules
            if (TrafficValidator.validateCustomOfflineChat(clean).isValid) {
                // This mesh copy reuses messageId and has a TTL of 5 × 60 × 1000 = 300000 ms.
                app.meshEngine.enqueueCustomGroupMeshChat(clean, group, emergencyExpansion = true, ttlMs = 5 * 60 * 1000L, messageId = messageId)
            }
            // The banner changes only when registration failed. Relay send failures that happen
            // under a valid registration leave the banner as it was.
            if (relayFallback.isNotEmpty() && registration.isFailure) {
                _statusBanner.value = "Sesi Relay belum valid (${registration.exceptionOrNull()?.message ?: "pendaftaran akun gagal"}); pesan grup diantrekan dan dicoba lewat Mesh"
            }
        }
    }

    /*
     * Keeps chat screen state in StateFlows seeded from the application's prefs, database and relay
     * client, and runs contact removal and group image sending on the IO dispatcher. Removing a
     * contact first records it as hidden, then deletes it locally, calls the contact sync and clears
     * the open chat if it was that contact. Sending a group image compresses it, encrypts a short
     * caption with the group key, offers it to the relay once per member, stores one local message row
     * and queues rejected members in an outbox. Every outcome is reported through the status banner
     * string.
     */

    fun removeContact(userId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Remember the contact as hidden so it is not re-added from the server list
            val current = prefs.hiddenContactIds
            // The hidden set stores the trimmed, upper-cased form of the id.
            prefs.hiddenContactIds = current + userId.trim().uppercase()
            db.contactDao().deleteByUserId(userId)
            syncContactsToServer()
            // Cleared only when the removed contact is the open chat, so the screen does not keep
            // pointing at a deleted entry.
            if (_selectedChatId.value == userId) {
                _selectedChatId.value = null
            }
            _statusBanner.value = "Kontak dihapus dari daftar teman"
        }
    }

    fun sendGroupCompressedImage(group: GroupEntity, uri: Uri) {
        // Checked before launching, so in crowd mode no file, message row or relay call is
        // created.
        if (isCrowdMode.value) {
            _statusBanner.value = "Kirim gambar dinonaktifkan pada Mode Offline/Mesh"
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception from compression, file writing, the relay or the database ends here
            // and becomes the failure banner.
            runCatching {
                val bytes = ImageCompressor.compressUriToMax800Kb(app, uri)
                val identity = _identity.value
                val key = groupKey(group)
                // Integer division truncates the size: 819,200 bytes shows as 800 KB.
                val plain = "Foto grup (${bytes.size / 1024} KB)"
                val body = CryptoManager.encodeBase64(CryptoManager.encryptAes128Gcm(plain.toByteArray(), key))
                val messageId = "gimg_${UUID.randomUUID()}"
                val localFile = File(app.filesDir, "$messageId.jpg").also { it.writeBytes(bytes) }
                // Drops blank entries and the sender, so "A, B,,ME" sent by ME yields [A, B].
                val members = group.memberIdsCsv.split(",").map { it.trim() }.filter { it.isNotBlank() && it != identity.userId }

                // Registration is tried once; if it failed, every member is marked failed without
                // a relay call.
                val registration = ensureRelayRegistered()
                var sent = false
                val failedMembers = mutableListOf<String>()
                for (member in members) {
                    if (registration.isSuccess) {
                        // The per-member id matches the id later used for the outbox entry.
                        val ok = relay.sendEphemeralMessage("${messageId}_$member", identity.userId, member, body, "group_image", group.groupId, bytes, "image/jpeg")
                        if (ok) sent = true else failedMembers.add(member)
                    } else {
                        failedMembers.add(member)
                    }
                }

                // A single row covers the whole group, marked delivered if at least one member was
                // accepted.
                db.messageDao().insertIgnore(
                    MessageEntity(
                        msgId = messageId,
                        chatId = group.groupId,
                        senderId = identity.userId,
                        senderName = identity.displayName,
                        body = plain,
                        kind = "image",
                        mediaLocalPath = localFile.absolutePath,
                        isIncoming = false,
                        timestamp = System.currentTimeMillis(),
                        isRead = false,
                        deliveryStatus = if (sent) 1 else 0
                    )
                )

                // Members the relay did not accept are queued for a later retry
                failedMembers.forEach { member ->
                    enqueueOutbox("${messageId}_$member", messageId, member, group.groupId, "group_image", body, localFile.absolutePath, "image/jpeg")
                }
                // The wording depends only on registration; members rejected individually are
                // handled by the outbox above.
                _statusBanner.value = if (registration.isSuccess) "Foto grup terkompresi ${bytes.size / 1024} KB terkirim" else "Sesi Relay belum valid (${registration.exceptionOrNull()?.message ?: "pendaftaran akun gagal"}); foto grup diantrekan"
            }.onFailure { err ->
                _statusBanner.value = "Gagal kirim foto grup: ${err.message}"
            }
        }
    }

    /*
     * Sends a one-to-one text chat. The text is encrypted for the contact, tried on the relay, saved
     * locally whatever the outcome, and also handed to the mesh engine when it passes the offline-chat
     * check. If the relay send does not succeed, the ciphertext goes to the outbox and _statusBanner
     * explains why. _identity supplies the sender's keys and user ID, and relay registration must
     * succeed before any relay send is tried.
     */

    /**
     * In crowd mode the call returns at once and only sets the banner. Text that is empty after
     * trimming is dropped without any banner.
     */
    fun sendOnlineChatText(target: ContactEntity, text: String) {
        if (isCrowdMode.value) {
            _statusBanner.value = "Mode Kerumunan aktif: gunakan chat darurat 15 kata atau tombol preset"
            return
        }
        val clean = text.trim()
        if (clean.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val me = _identity.value
            // The key comes from our private key and the contact's public key, so only that pair
            // shares it.
            val aes = CryptoManager.derivePeerAes128Key(me.privateKeyB64, target.publicKeyB64)
            val encrypted = CryptoManager.encryptAes128Gcm(clean.toByteArray(), aes)
            // This one Base64 ciphertext is both the relay payload and the outbox payload, so a
            // retry resends the same bytes.
            val wire = CryptoManager.encodeBase64(encrypted)
            // One ID tags the relay send, the local record, the mesh enqueue and the outbox entry.
            val id = "msg_${UUID.randomUUID()}"
            // Selalu coba relay dulu.
            val reg = ensureRelayRegistered()
            // The && short-circuits, so a failed registration skips the relay call and counts as
            // offline.
            val relaySent = reg.isSuccess && relay.sendEphemeralMessage(id, me.userId, target.userId, wire, "chat_text")
            db.messageDao().insertIgnore(
                MessageEntity(
                    msgId = id,
                    chatId = target.userId,
                    senderId = me.userId,
                    senderName = me.displayName,
                    body = clean,
                    kind = "text",
                    timestamp = System.currentTimeMillis(),
                    deliveryStatus = if (relaySent) 1 else 0
                )
            )
            val meshDiag = app.meshDiagnostics.value
            // hasMesh only chooses the banner wording.
            val hasMesh = meshDiag.ble.discoveredPeerCount > 0 || meshDiag.wifiDirect.connectedPeerCount > 0
            // The mesh path does not depend on the relay result, so valid short text can go out
            // both ways.
            if (TrafficValidator.validateCustomOfflineChat(clean).isValid) {
                // Perbarui profil target dari relay bila Mesh ID-nya berubah, sebelum dikirim lewat Mesh.
                val meshTarget = runCatching { relay.searchUser(target.userId) }.getOrNull()
                    ?.takeIf { it.meshIdHex.isNotBlank() }
                    ?.let { profile ->
                        val resolvedMeshId = CryptoManager.resolveMeshIdHex(profile.userId, profile.meshIdHex)
                        // A failed search or a blank mesh ID keeps the stored contact. A differing
                        // mesh ID, compared case-insensitively, is saved before the send.
                        if (!resolvedMeshId.equals(target.meshIdHex, ignoreCase = true)) {
                            target.copy(
                                meshIdHex = resolvedMeshId,
                                avatarB64 = profile.avatarB64.ifBlank { target.avatarB64 }
                            ).also { db.contactDao().upsert(it) }
                        } else target
                    } ?: target
                app.meshEngine.enqueueHybridBridgeChat(clean, meshTarget, id)
            }
            if (!relaySent) {
                enqueueOutbox(id, id, target.userId, null, "chat_text", wire)
                // A registration error takes priority in the banner. Otherwise the wording depends
                // on whether any mesh peer is visible.
                _statusBanner.value = reg.exceptionOrNull()?.let { relayErr ->
                    "Sesi Relay belum valid (${relayErr.message ?: "pendaftaran akun gagal"}); pesan disimpan dan dicoba lewat Mesh"
                } ?: if (hasMesh)
                    "Relay gagal: pesan diantrekan & dicoba lewat Mesh"
                else
                    "Relay gagal: pesan diantrekan, akan terkirim otomatis saat server hidup"
            }
        }
    }

    /**
     * Kirim gambar yang dikompresi otomatis ≤ 800 KB dengan caption terenkripsi AES-GCM.
     * Hanya untuk mode online.
     */
    fun sendOnlineCompressedImage(
        target: ContactEntity,
        uri: Uri,
        caption: String
    ) {
        if (isCrowdMode.value) {
            _statusBanner.value = "Kirim gambar dinonaktifkan pada Mode Offline/Kerumunan (PRD F-04)"
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val compressed = ImageCompressor.compressUriToMax800Kb(app, uri)
                val me = _identity.value
                val aes = CryptoManager.derivePeerAes128Key(me.privateKeyB64, target.publicKeyB64)
                val plain = caption.ifBlank { "Foto terkompresi (${compressed.size / 1024} KB)" }
                val ciphertext = CryptoManager.encodeBase64(
                    CryptoManager.encryptAes128Gcm(
                        plainPayload = plain.toByteArray(Charsets.UTF_8),
                        keyBytes = aes
                    )
                )
                val localId = "img_${UUID.randomUUID()}"
                val outFile = File(app.filesDir, "$localId.jpg").apply { writeBytes(compressed) }

                val reg = ensureRelayRegistered()
                val delivered = reg.isSuccess && relay.sendEphemeralMessage(
                    msgId = localId,
                    senderId = me.userId,
                    targetId = target.userId,
                    ciphertextB64 = ciphertext,
                    kind = "chat_image",
                    mediaBytes = compressed,
                    mediaMime = "image/jpeg"
                )
                db.messageDao().insertIgnore(
                    MessageEntity(
                        msgId = localId,
                        chatId = target.userId,
                        senderId = me.userId,
                        senderName = me.displayName,
                        body = plain,
                        kind = "image",
                        mediaLocalPath = outFile.absolutePath,
                        isRead = false,
                        timestamp = System.currentTimeMillis(),
                        isIncoming = false,
                        deliveryStatus = if (delivered) 1 else 0
                    )
                )
                if (delivered) {
                    _statusBanner.value = "Gambar terkompresi ${compressed.size / 1024} KB terkirim (maks 800 KB)"
                } else {
                    enqueueOutbox(
                        outboxMsgId = localId,
                        localMsgId = localId,
                        targetId = target.userId,
                        groupId = null,
                        kind = "chat_image",
                        ciphertextB64 = ciphertext,
                        mediaLocalPath = outFile.absolutePath,
                        mediaMime = "image/jpeg"
                    ).also {
                        val failed = reg.exceptionOrNull()
                        _statusBanner.value = if (failed != null) {
                            "Sesi Relay belum valid (${failed.message ?: "pendaftaran akun gagal"}); gambar diantrekan"
                        } else {
                            "Relay gagal: gambar diantrekan, akan terkirim otomatis saat server hidup"
                        }
                    }
                }
            }.onFailure {
                _statusBanner.value = "Gagal kompres/kirim gambar: ${it.message}"
            }
        }
    }

    fun postOnlineStory(text: String, imageUri: Uri?) {
        if (isCrowdMode.value) {
            _statusBanner.value = "Update Status dinonaktifkan pada Mode Offline/Kerumunan (PRD F-04)"
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val me = _identity.value
            val contacts = db.contactDao().getAll()
            var imageBytes: ByteArray? = null
            if (imageUri != null) {
                imageBytes = ImageCompressor.compressUriToMax800Kb(app, imageUri)
            }
            val storyId = "st_${UUID.randomUUID()}"
            var imageLocal: String? = null
            if (imageBytes != null) {
                imageLocal = File(app.filesDir, "$storyId.jpg").apply { writeBytes(imageBytes) }.absolutePath
            }
            val now = System.currentTimeMillis()
            // Status kedaluwarsa setelah 24 jam.
            val expiresAt = now + 86_400_000L
            db.storyDao().upsert(
                StoryEntity(
                    storyId = storyId,
                    senderId = me.userId,
                    senderName = me.displayName,
                    text = text.trim(),
                    mediaLocalPath = imageLocal,
                    createdAt = now,
                    expiresAt = expiresAt
                )
            )
            // Unggah status terenkripsi ke Relay untuk semua kontak.
            if (contacts.isNotEmpty()) {
                val storyKey = CryptoManager.deriveGroupAes128Key(me.userId)
                val cipherText = CryptoManager.encryptAes128Gcm(
                    plainPayload = text.trim().toByteArray(Charsets.UTF_8),
                    keyBytes = storyKey
                )
                relay.postStory(
                    storyId = storyId,
                    senderId = me.userId,
                    targetIds = contacts.map { it.userId },
                    ciphertextB64 = CryptoManager.encodeBase64(cipherText),
                    mediaBytes = imageBytes
                )
            }
            _statusBanner.value = "Status diunggah (auto-purge 24 jam)"
        }
    }

    /** Sinkronisasi penuh dengan Relay. */
    fun syncNow() {
        viewModelScope.launch(Dispatchers.IO) {
            val reg = ensureRelayRegistered(force = true)
            if (!reg.isSuccess) {
                _statusBanner.value = "Gagal menyambungkan akun ke Relay: ${relaySessionFailureText(reg.exceptionOrNull())}"
                return@launch
            }
            sendPendingOnlineReadReceipts()
            resendPendingOutbox()
            syncFromRelayServerInternal()
            restoreContactsFromServer()
            _statusBanner.value = "Sinkronisasi Relay selesai"
        }
    }

    /*
     * Sends emergency statuses, pings, presets, quick actions, short chats and reachability checks to
     * a contact, choosing between the relay server and the mesh engine. Each public call launches an
     * IO coroutine on viewModelScope, reads the current identity and reports the outcome as text in
     * _statusBanner. Relay sends encrypt the text with an AES-128-GCM key derived from the local
     * private key and the peer's public key. When the relay returns false, SOS and ping fall back to
     * the mesh. Pings and mesh checks share a per-target 75-second cooldown kept in two maps guarded
     * by synchronized blocks.
     */
    fun sendEmergencyStatus(action: EmergencyStatusAction, targetPeer: ContactEntity?) {
        viewModelScope.launch(Dispatchers.IO) {
            val identity = _identity.value
            // A relay send needs the target's public key to derive a key, so with no target, or in
            // crowd mode, the SOS goes straight to the mesh.
            if (isCrowdMode.value || targetPeer == null) {
                // The banner shows the failure's message if there is one, otherwise the success
                // text.
                sendEmergencyStatus(action, this@DalveFenViewModel, targetPeer)
                return@launch
            }
            val message = "SOS from ${identity.displayName}: ${action.title}. ${action.presetText}"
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
                        message,
                        "ping",
                        deliveryStatus = 1
                    )
                )
                _statusBanner.value = "SOS sent via Relay"
            } else {
                // When the relay reports failure, the same SOS is retried over the mesh.
                sendEmergencyStatus(action, this@DalveFenViewModel, targetPeer)
            }
        }
    }
    /**
     * On failure the banner takes the error's message, which may be null.
     */
    fun sendPreset(preset: PresetMessageItem, targetPeer: ContactEntity?) { viewModelScope.launch(Dispatchers.IO) { _statusBanner.value = app.meshEngine.enqueueOutgoingPreset(preset, targetPeer).fold(onSuccess = { "Preset #${preset.code} diantrekan ke jaringan mesh" }, onFailure = { it.message }) } }
    fun sendQuickAction(action: EmergencyQuickAction, targetPeer: ContactEntity?) { viewModelScope.launch(Dispatchers.IO) { sendQuickAction(action, this@DalveFenViewModel, targetPeer) } }
    fun sendCustom15WordChat(text: String, targetPeer: ContactEntity?) { viewModelScope.launch(Dispatchers.IO) { _statusBanner.value = app.meshEngine.enqueueCustom15WordChat(text, targetPeer).fold(onSuccess = { "Pesan 15 kata terenkripsi masuk antrean mesh" }, onFailure = { it.message }) } }
    fun sendPing(target: ContactEntity) { viewModelScope.launch(Dispatchers.IO) {
        // The time is read before taking the lock, and the same value is both compared and stored.
        val now = System.currentTimeMillis()
        // One ping per target every 75 seconds; the slot is claimed only when the wait is over.
        val remainingMs = synchronized(lastPingAtByTarget) {
            // A target never pinged counts as last pinged at 0. Example: last ping at 1,000,000
            // gives nextAllowed 1,075,000; at now 1,030,000 the wait is 45,000 and the slot is not
            // claimed.
            val nextAllowed = (lastPingAtByTarget[target.userId] ?: 0L) + PING_COOLDOWN_MS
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
            val nextAllowed = lastMeshCheckAtByTarget[target.userId].orZero() + PING_COOLDOWN_MS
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

    /*
     * Holds the chat screen's identity, crowd-mode flag and GPS state, and sends the user's current
     * position to a contact. GPS work runs in viewModelScope, so launched jobs end when the view model
     * is cleared, and onCleared also stops location updates. sendMyLocation reads a fresh snapshot. It
     * then either pushes that snapshot over the mesh alone, or encrypts it for the contact, tries the
     * relay, stores a Room row, pushes over the mesh with the same id and queues the payload in the
     * outbox when the relay did not take it. Every outcome ends in _statusBanner.
     */

    private fun Long?.orZero(): Long = this ?: 0L

    /**
     * Coroutine GPS aktif dengan lifecycle viewModelScope otomatis.
     */
    fun refreshAndStartGps() {
        // Runs on Main. After registering for continuous updates it calls refreshMyGps, so a
        // position is read at once instead of waiting for the first callback.
        viewModelScope.launch(Dispatchers.Main) {
            app.locationHelper.startActiveLocationUpdates { fresh ->
                applyGpsUpdate(fresh)
            }
            refreshMyGps()
        }
    }

    /** Hentikan pembaruan GPS aktif. */
    fun stopContinuousGps() {
        app.locationHelper.stopActiveLocationUpdates()
    }

    override fun onCleared() {
        // Updates are stopped before super.onCleared, so the helper stops delivering fixes to this
        // view model.
        app.locationHelper.stopActiveLocationUpdates()
        super.onCleared()
    }

    /** Baca fix terbaru. */
    fun refreshMyGps(onUpdated: ((GpsSnapshot) -> Unit)? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            // Accepts a fix up to 3 seconds old. onUpdated is invoked on the IO dispatcher, not on
            // Main.
            val latest = app.locationHelper.getHighAccuracySnapshot(maxPeekAgeMs = 3_000L)
            applyGpsUpdate(latest)
            onUpdated?.invoke(latest)
        }
    }

    /**
     * Kirim koordinat GPS aktual ke peer (bukan teks statis).
     * - Crowd mode / tanpa peer: dikirim lewat mesh saja.
     * - Lainnya: AES-128-GCM lewat relay + tabel messages + mesh; jika relay gagal, payload diantrekan ke outbox.
     */
    fun sendMyLocation(targetPeer: ContactEntity?) {
        viewModelScope.launch(Dispatchers.IO) {
            // Sending accepts a fix up to 2.5 seconds old, tighter than refreshMyGps. The snapshot
            // is published to _myGps before any check.
            val snap = app.locationHelper.getHighAccuracySnapshot(maxPeekAgeMs = 2_500L)
            _myGps.value = snap

            // A default fallback snapshot carries no real fix, so nothing is sent and only the
            // banner changes.
            if (snap.isDefaultFallback) {
                _statusBanner.value = "GPS belum tersedia. Aktifkan lokasi lalu coba kirim lagi."
                return@launch
            }

            // Without a contact there is no public key to derive a key from, so this path sends
            // over the mesh alone. A failure whose message is null sets the banner to null.
            if (isCrowdMode.value || targetPeer == null) {
                val meshResult = app.meshEngine.sendLocationPush(targetPeer, snap)
                _statusBanner.value = meshResult.fold(
                    onSuccess = { "Koordinat GPS Anda dikirim via mesh" },
                    onFailure = { it.message }
                )
                return@launch
            }

            val identity = _identity.value

            // Encrypt the LocationPayload with the peer's AES-128 key.
            val plain = LocationPayload.encode(snap)
            // The key comes from the local private key and the contact's public key. The
            // ciphertext is Base64-encoded so the relay and outbox can carry it as text.
            val aesKey = CryptoManager.derivePeerAes128Key(identity.privateKeyB64, targetPeer.publicKeyB64)
            val payloadB64 = CryptoManager.encodeBase64(CryptoManager.encryptAes128Gcm(plain.toByteArray(Charsets.UTF_8), aesKey))
            // One id is shared by the relay message, the Room row, the mesh push and the outbox
            // entry. Because insertIgnore is used, a second insert with this id keeps the first
            // row.
            val messageId = "loc_${UUID.randomUUID()}"

            // Coba kirim via relay terlebih dahulu (jika registered)
            val registerResult = ensureRelayRegistered()
            // && short-circuits, so the relay send is tried only after registration succeeds;
            // otherwise serverDelivered is false.
            val serverDelivered = registerResult.isSuccess && relay.sendEphemeralMessage(
                msgId = messageId,
                senderId = identity.userId,
                targetId = targetPeer.userId,
                ciphertextB64 = payloadB64,
                kind = "location_push"
            )

            // Simpan pesan lokasi ke Room.
            db.messageDao().insertIgnore(
                MessageEntity(
                    msgId = messageId,
                    chatId = targetPeer.userId,
                    senderId = identity.userId,
                    senderName = identity.displayName,
                    body = LocationPayload.describe(LocationPayload.from(snap)),
                    kind = "location_push",
                    latitude = snap.latitude,
                    longitude = snap.longitude,
                    accuracyM = snap.accuracyMeters,
                    timestamp = System.currentTimeMillis(),
                    isRead = false,
                    deliveryStatus = if (serverDelivered) 1 else 0
                )
            )

            val meshDiag = app.meshDiagnostics.value
            // This value only selects the banner wording below; the mesh push happens either way.
            val hasMeshLink = meshDiag.ble.discoveredPeerCount > 0 || meshDiag.wifiDirect.connectedPeerCount > 0

            // Kirim juga via mesh, walau relay sukses.
            app.meshEngine.sendLocationPush(
                targetPeer = targetPeer,
                snapshot = snap,
                persistToDb = true,
                messageIdOverride = messageId
            )

            // The already encrypted payload is queued, so a retry does not need the snapshot or
            // the key again.
            if (!serverDelivered) {
                // Relay gagal: antrekan ke outbox untuk dicoba ulang.
                enqueueOutbox(messageId, messageId, targetPeer.userId, null, "location_push", payloadB64)
            }

            // There are three outcomes: the relay accepted; registration failed, using its
            // exception message or a default; or registration worked but the send failed, worded
            // by whether a BLE or Wi-Fi Direct peer is known.
            val statusText = if (serverDelivered) {
                "Lokasi Anda dikirim ke ${targetPeer.displayName} (Online + Mesh)"
            } else if (registerResult.isFailure) {
                "Sesi Relay belum valid (${registerResult.exceptionOrNull()?.message ?: "pendaftaran gagal"}); lokasi dicoba lewat Mesh"
            } else {
                if (hasMeshLink) "Relay gagal: lokasi diantrekan & dicoba lewat Mesh"
                else "Relay gagal: lokasi diantrekan, akan dikirim otomatis"
            }
            _statusBanner.value = statusText
        }
    }

    /*
     * Holds the UI state for location features and sends location requests to contacts. The state
     * lives in StateFlows that start from prefs. In crowd mode a request goes only through the mesh
     * engine. Otherwise the request is encrypted for the peer, sent over the relay when registration
     * succeeds, stored locally, queued if the relay did not take it, and broadcast over the mesh under
     * the same id. Each outcome is reported through the status banner flow, and the auto-location
     * toggles write prefs and the in-memory flag together.
     */
    // Friend location requests, the global and per-contact auto-location toggles,
    // and setting the compass target.

    fun requestFriendLocation(targetPeer: ContactEntity) {
        viewModelScope.launch(Dispatchers.IO) {
            // Crowd mode returns early: no relay send, no local message row and no outbox entry.
            // The banner gets the success text or the failure's message, which can be null.
            if (isCrowdMode.value) {
                val result = app.meshEngine.sendLocationRequest(targetPeer)
                _statusBanner.value = result.fold(
                    onSuccess = { "Permintaan lokasi (LOC_REQ) dikirim ke ${targetPeer.displayName}" },
                    onFailure = { it.message }
                )
                return@launch
            }

            val me = _identity.value
            // The key is derived on each request from the local private key and the peer's public
            // key. The fixed marker text is then AES-GCM encrypted and Base64-encoded for
            // transport.
            val sharedKey = CryptoManager.derivePeerAes128Key(me.privateKeyB64, targetPeer.publicKeyB64)
            val requestText = "LOC_REQ"
            val encrypted = CryptoManager.encryptAes128Gcm(requestText.toByteArray(Charsets.UTF_8), sharedKey)
            val encryptedB64 = CryptoManager.encodeBase64(encrypted)
            // One id is shared by the relay message, the local row, the outbox entry and the mesh
            // broadcast, so every copy of this request carries the same identifier.
            val requestId = "lreq_${UUID.randomUUID()}"

            val registration = ensureRelayRegistered()
            // The relay is only tried after registration succeeds, and a failed registration
            // counts as not sent.
            val relaySent = if (registration.isSuccess) {
                relay.sendEphemeralMessage(
                    msgId = requestId,
                    senderId = me.userId,
                    targetId = targetPeer.userId,
                    ciphertextB64 = encryptedB64,
                    kind = "location_req"
                )
            } else {
                false
            }

            // The row stores readable local text in body. Its deliveryStatus mirrors relaySent,
            // so a request sent over the relay is marked sent at once.
            db.messageDao().insertIgnore(
                MessageEntity(
                    msgId = requestId,
                    chatId = targetPeer.userId,
                    senderId = me.userId,
                    senderName = me.displayName,
                    body = "Anda meminta lokasi ${targetPeer.displayName}.",
                    kind = "location_request",
                    timestamp = System.currentTimeMillis(),
                    viaMesh = false,
                    deliveryStatus = if (relaySent) 1 else 0
                )
            )

            // Only requests the relay did not accept are queued, with the request id in both of
            // the first two arguments.
            if (!relaySent) {
                enqueueOutbox(
                    requestId,
                    requestId,
                    targetPeer.userId,
                    null,
                    "location_req",
                    encryptedB64
                )
            }

            // hasPeers only picks the banner wording. The mesh broadcast below runs whatever the
            // peer count, and its result is ignored.
            val diag = app.meshDiagnostics.value
            val hasPeers = diag.ble.discoveredPeerCount > 0 || diag.wifiDirect.connectedPeerCount > 0
            app.meshEngine.sendLocationRequest(targetPeer, isBroadcast = true, meshRequestId = requestId)

            // The banner checks relay success first, then a registration failure (quoting its
            // message or a default), then whether mesh peers are visible.
            _statusBanner.value = if (relaySent) {
                "Permintaan lokasi dikirim ke ${targetPeer.displayName} (Online + Mesh)"
            } else if (registration.isFailure) {
                val detail = registration.exceptionOrNull()?.message ?: "pendaftaran gagal"
                "Sesi Relay belum valid ($detail); permintaan dicoba lewat Mesh"
            } else if (hasPeers) {
                "Relay gagal: permintaan lokasi diantrekan & dicoba lewat Mesh"
            } else {
                "Relay gagal: permintaan lokasi diantrekan, akan dikirim otomatis"
            }
        }
    }

    fun toggleGlobalAutoLocation(enabled: Boolean) {
        prefs.globalAllowAutoLocation = enabled
        _globalAutoLocation.value = enabled
        _statusBanner.value = if (enabled) {
            "Izin lokasi otomatis global AKTIF (hanya untuk kontak yang dicentang)"
        } else {
            "Izin lokasi otomatis global NONAKTIF (semua LOC_REQ ditolak diam-diam)"
        }
    }

    /**
     * The contact flag is written before syncing to the server. Allowing a contact also switches
     * the global flag on if it was off, but disallowing one never switches it off.
     */
    fun toggleContactAutoLocation(userId: String, allowed: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            db.contactDao().setAutoLocationAllowed(userId, allowed)
            syncContactsToServer()
            if (allowed && !_globalAutoLocation.value) {
                prefs.globalAllowAutoLocation = true
                _globalAutoLocation.value = true
            }
        }
    }

    /**
     * Each call replaces any earlier compass target.
     */
    fun focusCompassOnLocation(lat: Double, lon: Double, label: String) {
        _compassTarget.value = CompassTarget(label, lat, lon)
    }

    // Called by the settings tab and the chat menu.
    fun clearMeshDiagnostics() = app.updateMeshDiagnostics(ble = BleTransportStatus(), wifiDirect = WifiDirectStatus(), lan = LanTransportStatus())

    val myUserId: String get() = _identity.value.userId

    enum class ChatPanel { PROFILE, SEARCH, GALLERY, QUOTA, QR }

    /** The panel the chat menu opened and its chat id (the own user id for QR); null when closed. */
    private val _chatPanel = MutableStateFlow<Pair<ChatPanel, String>?>(null)
    val chatPanel: StateFlow<Pair<ChatPanel, String>?> = _chatPanel.asStateFlow()
    fun showContactProfile(contact: ContactEntity) { _chatPanel.value = ChatPanel.PROFILE to contact.userId }
    fun enterSearchMode(chatId: String) { _chatPanel.value = ChatPanel.SEARCH to chatId }
    fun showMediaGallery(chatId: String) { _chatPanel.value = ChatPanel.GALLERY to chatId }
    fun showMediaQuotaModal(chatId: String) { _chatPanel.value = ChatPanel.QUOTA to chatId }
    fun showQrModal() { _chatPanel.value = ChatPanel.QR to myUserId }
    fun closeChatPanel() { _chatPanel.value = null }

    /** Text searched in the open chat's messages. */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    fun updateSearchQuery(query: String) { _searchQuery.value = query }
    fun clearSearch() { _searchQuery.value = "" }

    /** MessageEntity has no pinned flag, so no message is ever pinned and there is nothing to fetch. */
    @Suppress("UNUSED_PARAMETER")
    fun fetchPinnedMessages(chatId: String) {}

    /**
     * Background loops, crowd mode observation and GPS start before the IO jobs below. The two
     * jobs run concurrently, with no fixed order between them.
     */
    init {
        startBackgroundLoops()
        // Starts crowd-mode tracking as soon as the ViewModel is created.
        observeCrowdModeTransitions()
        refreshAndStartGps()
        // The union of locked contact userIds and locked groupIds replaces the stored set in
        // preferences, then updates the flow. After this, the database lock flags decide what
        // DECOY mode hides.
        viewModelScope.launch(Dispatchers.IO) {
            // Sinkronkan daftar chat terkunci dari database
            val lockedIds = (db.contactDao().getAll().filter { it.isLocked }.map { it.userId } +
                    db.groupDao().getAll().filter { it.isLocked }.map { it.groupId }).toSet()
            prefs.lockedChatIds = lockedIds
            _lockedChatIds.value = lockedIds
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Tunggu koneksi internet sebelum sync kontak
            var waited = 0L
            // Polls once a second for up to 20 seconds, about 20 checks, and stops early as soon
            // as the device is online.
            while (waited < 20_000L && !isOnline.value) {
                delay(1_000L); waited += 1_000L
            }
            // If the device is still offline after the wait, no restore runs in this job and
            // contactsSyncedThisSession stays false.
            if (isOnline.value) {
                restoreContactsFromServer()
                contactsSyncedThisSession = true
            }
        }
    }
}
