/*
 * Builds the app-wide singletons once in onCreate and hands MeshEngine lambdas that read them on
 * each call, so later changes to prefs, radios or login take effect without rebuilding the engine.
 * Reachability checks run in a fixed order: registerMeshCheck records a peer's requestId,
 * beginMeshCheck marks the peer pending and starts a two-minute timeout, and either a matching
 * probe reply or that timeout settles the status. Incoming chat alerts from the mesh pass through
 * maybeNotifyIncomingMessage, which applies the locked, ping, mute and on-screen rules. Transport
 * send functions and diagnostics are pushed in from outside through attachMeshTransmitters and
 * updateMeshDiagnostics.
 */
package id.dalvefen.app

import android.app.Application
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.data.local.BackupWorker
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.IdentityPrefs
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.location.LocalLocationHelper
import id.dalvefen.app.mesh.BleTransportStatus
import id.dalvefen.app.mesh.LanTransportStatus
import id.dalvefen.app.mesh.MeshEngine
import id.dalvefen.app.mesh.MeshReadinessMonitor
import id.dalvefen.app.mesh.WifiDirectStatus
import id.dalvefen.app.network.ConnectivityObserver
import id.dalvefen.app.network.RelayApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class DalveFenApp : Application() {
    /**
     * Every lateinit field below is assigned only in onCreate, so reading one before onCreate has
     * run throws UninitializedPropertyAccessException.
     */
    lateinit var db: AppDatabase
        private set
    lateinit var identityPrefs: IdentityPrefs
        private set
    lateinit var meshEngine: MeshEngine
        private set
    lateinit var relayClient: RelayApiClient
        private set
    lateinit var connectivityObserver: ConnectivityObserver
        private set
    lateinit var locationHelper: LocalLocationHelper
        private set
    lateinit var incomingNotifier: IncomingMessageNotifier
        private set
    lateinit var meshReadiness: MeshReadinessMonitor
        private set

    /** Apakah kunci aplikasi sudah dibuka (selalu true bila kunci aplikasi tidak aktif). */
    @Volatile
    var isAppUnlocked: Boolean = false

    /**
     * A notification is suppressed only when this is true and activeForegroundChatId equals the
     * incoming chat, meaning the chat is actually visible.
     */
    @Volatile
    var isAppInForeground: Boolean = false

    /** Chat yang sedang dibuka di layar (supaya tidak perlu notifikasi duplikat). */
    @Volatile
    var activeForegroundChatId: String? = null

    /**
     * Each stays null until attachMeshTransmitters runs; a null transport counts as 0 in the total
     * that payloadBroadcaster returns.
     */
    private var bleBroadcaster: ((ByteArray) -> Int)? = null
    private var wifiBroadcaster: ((ByteArray) -> Int)? = null
    private var lanBroadcaster: ((ByteArray) -> Int)? = null

    private val _meshDiagnostics =
        MutableStateFlow(MeshDiagnosticsSnapshot())
    val meshDiagnostics: StateFlow<MeshDiagnosticsSnapshot> = _meshDiagnostics.asStateFlow()

    /**
     * Three states are used: pending=true with detected and hops null while waiting,
     * detected=false after a timeout, and detected=true with hops once a matching probe reply
     * arrives.
     */
    data class PeerMeshStatus(
        val checkedAtMs: Long,
        val hops: Int? = null,
        val detected: Boolean? = null,
        val pending: Boolean = false
    )
    private val _peerMeshStatus = MutableStateFlow<Map<String, PeerMeshStatus>>(emptyMap())
    val peerMeshStatus: StateFlow<Map<String, PeerMeshStatus>> = _peerMeshStatus.asStateFlow()
    /**
     * SupervisorJob lets one failed launch, such as a failing DB lookup, end without cancelling
     * other peers' pending timeouts.
     */
    private val statusScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Tracks which `requestId` is currently active for each peer.
     * If a new PROBE is sent for the same peer before the previous timeout fires,
     * the old timeout must not overwrite the new pending state.
     */
    private val currentRequestByPeer = ConcurrentHashMap<String, String>()

    /**
     * The timeout settles the check only if registerMeshCheck stored this same requestIdHex for
     * the peer; if not, the entry stays pending until replaced.
     */
    fun beginMeshCheck(userId: String, requestIdHex: String) {
        val now = System.currentTimeMillis()
        _peerMeshStatus.update { map ->
            map + (userId to PeerMeshStatus(checkedAtMs = now, pending = true))
        }

        statusScope.launch {
            delay(120_000) // wait up to 2 minutes
            val entry = _peerMeshStatus.value[userId]
            // The checkedAtMs match drops timers from older checks. Example: a check at t=1000 and
            // a newer one at t=5000; at t=121000 the first timer sees checkedAtMs 5000 and does
            // nothing. A reply that set pending=false also stops the timer.
            if (entry != null && entry.pending && entry.checkedAtMs == now) {
                // If a newer PROBE was sent, do not overwrite its pending state.
                if (currentRequestByPeer[userId] != requestIdHex) return@launch
                _peerMeshStatus.update { map ->
                    map + (userId to PeerMeshStatus(checkedAtMs = now, detected = false))
                }
            }
        }
    }

    /**
     * A later call for the same peer overwrites the id, so replies and timeouts tied to earlier
     * probes are ignored.
     */
    fun registerMeshCheck(userId: String, requestIdHex: String) {
        currentRequestByPeer[userId] = requestIdHex
    }

    override fun onCreate() {
        super.onCreate()
        BackupWorker.schedule(this)
        db = AppDatabase.getInstance(this)
        identityPrefs = IdentityPrefs(this)
        // Called here so an identity exists before any component created below asks for one.
        identityPrefs.getOrCreateIdentity()
        // With no app lock set, the app counts as unlocked from the start.
        isAppUnlocked = !identityPrefs.hasAppLock()

        // Started before the mesh resolver, which relies on checkCurrentlyOnline.
        connectivityObserver = ConnectivityObserver(this).also { it.start() }
        // The providers read prefs on every request, so a changed relay URL or token applies at
        // once, and a newly minted token is saved back to prefs.
        relayClient = RelayApiClient(
            baseUrlProvider = { identityPrefs.relayBaseUrl },
            tokenProvider = { identityPrefs.authToken },
            onTokenMinted = { identityPrefs.authToken = it }
        )
        locationHelper = LocalLocationHelper(this)
        incomingNotifier = IncomingMessageNotifier(this)
        meshReadiness = MeshReadinessMonitor(this).also { it.start() }

        meshEngine = MeshEngine(
            myIdentityProvider = { identityPrefs.getOrCreateIdentity() },
            autoFulfillEnabled = { identityPrefs.globalAllowAutoLocation },
            contactDao = db.contactDao(),
            messageDao = db.messageDao(),
            meshQueueDao = db.meshQueueDao(),
            localLocationProvider = { locationHelper.getLastKnownSnapshot() },
            onLocationSharedThroughMesh = { requester ->
                if (!identityPrefs.hasAppLock() || isAppUnlocked) {
                    // When the app is locked, location is still shared through the mesh, but this
                    // callback shows no transparency notification.
                    locationHelper.showLocationTransparencyNotification(requester.displayName)
                }
            },
            payloadBroadcaster = { raw ->
                val b = bleBroadcaster?.invoke(raw) ?: 0
                val w = wifiBroadcaster?.invoke(raw) ?: 0
                val l = lanBroadcaster?.invoke(raw) ?: 0
                b + w + l
            },
            unknownPeerResolver = { meshIdHex ->
                if (!connectivityObserver.checkCurrentlyOnline()) null else {
                    // The resolver returns null when offline, when the relay finds nothing, or
                    // when the result is this user's own account.
                    val resp = relayClient.searchUser(meshIdHex)
                    val me = identityPrefs.getOrCreateIdentity()
                    if (resp == null || resp.userId.equals(me.userId, ignoreCase = true)) null
                    else {
                        // A contact resolved through the relay is stored before it is returned
                        // to the engine.
                        val contact = ContactEntity(
                            userId = resp.userId,
                            username = resp.username,
                            displayName = resp.displayName,
                            publicKeyB64 = resp.publicKey,
                            meshIdHex = resp.meshIdHex.ifBlank {
                                // If the relay sends a blank mesh id, one is derived from userId,
                                // and each byte becomes two lowercase hex digits, so 0x0A gives
                                // "0a".
                                CryptoManager.deriveMeshId8BytesFromString(resp.userId).joinToString("") { "%02x".format(it) }
                            },
                            avatarB64 = resp.avatarB64
                        )
                        db.contactDao().upsert(contact)
                        contact
                    }
                }
            },
            onChatMessageAlert = { alertChatId, senderName, bodyPreview, isUrgent, isPing ->
                maybeNotifyIncomingMessage(
                    chatId = alertChatId,
                    senderName = senderName,
                    body = bodyPreview,
                    viaMesh = true,
                    isUrgent = isUrgent,
                    isPing = isPing
                )
            },
            groupDao = db.groupDao(),
            onPeerProbeResult = { senderMeshHex, hops, requestIdHex ->
                statusScope.launch {
                    // A reply from a mesh id with no stored contact is dropped.
                    val peer = db.contactDao().findByMeshId(senderMeshHex) ?: return@launch
                    
                    // Example: the user probes twice, and the reply to the first probe arrives
                    // after the second was registered; it no longer matches and is discarded.
                    if (currentRequestByPeer[peer.userId] != requestIdHex) {
                        // If this requestId no longer matches the pending one, ignore it.
                        return@launch
                    }
                    
                    _peerMeshStatus.update { map ->
                        map + (peer.userId to PeerMeshStatus(
                            checkedAtMs = System.currentTimeMillis(),
                            hops = hops,
                            detected = true,
                            pending = false
                        ))
                    }
                }
            }
        )
    }

    /**
     * Rules apply in order: locked chats, then pings, then mute, then visibility. Because the lock
     * check comes first, a ping in a locked chat still produces only the neutral notification.
     */
    fun maybeNotifyIncomingMessage(
        chatId: String,
        senderName: String,
        body: String,
        viaMesh: Boolean,
        isUrgent: Boolean = false,
        isPing: Boolean = false
    ) {
        // For a locked chat the neutral notification carries no sender name or body.
        if (chatId in identityPrefs.lockedChatIds) {
            val visibleOnScreen = isAppInForeground && activeForegroundChatId == chatId
            if (!visibleOnScreen) {
                incomingNotifier.showNeutralSyncNotification()
            }
            return
        }
        
        // Jika isPing, selalu tampilkan notifikasi tanpa peduli status Mute.
        if (isPing) {
            incomingNotifier.showIncomingMessage(chatId, senderName, body, viaMesh, false, true)
            return
        }

        // An urgent message bypasses mute.
        if (!isUrgent && chatId in identityPrefs.mutedChatIds) return

        val visibleOnScreen = isAppInForeground && activeForegroundChatId == chatId
        // An urgent message is shown even while its chat is open on screen.
        if (!visibleOnScreen || isUrgent) {
            incomingNotifier.showIncomingMessage(chatId, senderName, body, viaMesh, isUrgent, false)
        }
    }

    /**
     * All three transports are replaced together; until this is called, mesh broadcasts reach zero
     * transports.
     */
    fun attachMeshTransmitters(
        ble: (ByteArray) -> Int,
        wifi: (ByteArray) -> Int,
        lan: (ByteArray) -> Int
    ) {
        bleBroadcaster = ble
        wifiBroadcaster = wifi
        lanBroadcaster = lan
    }

    fun updateMeshDiagnostics(
        serviceRunning: Boolean? = null,
        ble: BleTransportStatus? = null,
        wifiDirect: WifiDirectStatus? = null,
        lan: LanTransportStatus? = null
    ) {
        // A null argument keeps the current value, so updateMeshDiagnostics(ble = s) changes only
        // ble and refreshes updatedAtMs.
        _meshDiagnostics.update { curr -> curr.copy(
            serviceRunning = serviceRunning ?: curr.serviceRunning,
            ble = ble ?: curr.ble,
            wifiDirect = wifiDirect ?: curr.wifiDirect,
            lan = lan ?: curr.lan,
            updatedAtMs = System.currentTimeMillis()
        ) }
    }
}
