/*
 * Exposes the app's database, relay, mesh-transport and sensor state to the UI as read-only
 * StateFlows. Database queries become hot flows through stateIn with WhileSubscribed(5_000): a
 * query runs while something collects it and for five seconds after the last collector leaves.
 * Until the first emission, each flow holds an empty or zero default. Private MutableStateFlows
 * hold UI-driven values such as the selected chat, the crowd-mode toggle, lock settings and the
 * emergency-feed limit. Derived flows re-query whenever one of those values changes.
 */
package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.MeshDiagnosticsSnapshot
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.IdentityPrefs
import id.dalvefen.app.data.local.LocalBackupManager
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.data.local.StoryEntity
import id.dalvefen.app.location.DeviceCompassSensor
import id.dalvefen.app.location.GpsHealthState
import id.dalvefen.app.location.GpsSnapshot
import id.dalvefen.app.mesh.MeshReadinessState
import id.dalvefen.app.network.RelayApiClient
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException when the ViewModel is built if the Application is not a
     * DalveFenApp, so construction depends on that Application class.
     */
    private val app = application as DalveFenApp
    private val db: AppDatabase = app.db
    private val prefs: IdentityPrefs = app.prefs
    private val relay: RelayApiClient = app.relay
    private val backupManager = LocalBackupManager(application, db, prefs)
    private val compassSensor = DeviceCompassSensor(application)

    private val _relayReachable = MutableStateFlow(false)
    private val _identity = MutableStateFlow<LocalIdentity?>(null)
    /**
     * These relay-session fields are plain vars, not flows, so the UI never observes their
     * changes. They reset to false, 0 or null whenever a new ViewModel is created.
     */
    private var isRegisteredOnRelay = false
    private var contactsSyncedThisSession = false
    private var lastRelayRegistrationAttemptAtMs = 0L
    private var lastRelayRegistrationError: Throwable? = null
    private var relayRegistrationRetryAtMs = 0L

    val identity: StateFlow<LocalIdentity?> = _identity
    val relayReachable: StateFlow<Boolean> = _relayReachable
    val isOnline: StateFlow<Boolean> = app.isOnline

    private val _manualCrowdMode = MutableStateFlow(false)

    val manualCrowdMode: StateFlow<Boolean> = _manualCrowdMode

    /**
     * Only peers reachable by Bluetooth or Wi-Fi Direct count. With three peers, one on Bluetooth
     * only, one on both and one on neither, the count is 2, and it is passed along with the manual
     * toggle.
     */
    val isCrowdMode: StateFlow<Boolean> = combine(
        _manualCrowdMode,
        app.peerMeshStatus
    ) { manualCrowded, statuses ->
        val peerCount = statuses.count { (_, status) ->
            status.bluetoothReachable || status.wifiDirectReachable
        }
        isCrowdedMeshMode(manualCrowded, peerCount)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    private val _mutedChatIds = MutableStateFlow<Set<String>>(emptySet())
    val mutedChatIds: StateFlow<Set<String>> = _mutedChatIds

    private val _appLockEnabled = MutableStateFlow(false)
    private val _decoyPinEnabled = MutableStateFlow(false)
    private val _appLockMode = MutableStateFlow(AppLockMode.PATTERN)

    val appLockEnabled: StateFlow<Boolean> = _appLockEnabled

    val decoyPinEnabled: StateFlow<Boolean> = _decoyPinEnabled

    val appLockMode: StateFlow<AppLockMode> = _appLockMode

    val outboxPendingCount: StateFlow<Int> = db.pendingOutboxDao()
        .pendingCountFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    private val _globalAutoLocation = MutableStateFlow(true)
    val globalAutoLocation: StateFlow<Boolean> = _globalAutoLocation

    private val _relayUrl = MutableStateFlow(app.relayBaseUrl)
    val relayUrl: StateFlow<String> = _relayUrl

    private val _statusBanner = MutableStateFlow("Initializing...")
    val statusBanner: StateFlow<String> = _statusBanner
    private val _lockedChatIds = MutableStateFlow<Set<String>>(emptySet())
    val lockedChatIds: StateFlow<Set<String>> = _lockedChatIds

    val contacts: StateFlow<List<ContactEntity>> = db.contactDao().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Chats whose lastMessage is null are dropped. If a chatId appears twice, toMap keeps the
     * later row.
     */
    val recentMessagesByChat: StateFlow<Map<String, MessageEntity>> = db.messageDao().observeRecentByChat()
        .map { rows -> rows.mapNotNull { row -> row.lastMessage?.let { row.chatId to it } }.toMap() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /**
     * associate also keeps the last row for a repeated chatId. Chats missing from the query are
     * absent from the map rather than mapped to 0.
     */
    val unreadCountsByChat: StateFlow<Map<String, Int>> = db.messageDao().observeUnreadCounts()
        .map { rows -> rows.associate { row -> row.chatId to row.unreadCount } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    val meshDiagnostics: StateFlow<MeshDiagnosticsSnapshot> = app.meshDiagnostics
    val peerMeshStatus: StateFlow<Map<String, DalveFenApp.PeerMeshStatus>> = app.peerMeshStatus
    private val _peerOnlineStatus = MutableStateFlow<Map<String, Long>>(emptyMap())
    val peerOnlineStatus: StateFlow<Map<String, Long>> = _peerOnlineStatus

    /**
     * Combining five flows uses the array overload, so values arrive untyped and are read by
     * position. The index order below must match the argument order above, or readiness fields get
     * the wrong inputs.
     */
    val meshReadiness: StateFlow<MeshReadinessState> = combine(
        app.bluetoothPermissionGranted,
        app.nearbyWifiPermissionGranted,
        app.bluetoothEnabled,
        app.wifiEnabled,
        app.nearbyRelayAvailable
    ) { values ->
        val bluetoothPermission = values[0] as Boolean
        val wifiPermission = values[1] as Boolean
        // Each transport is ready only when both its permission and its radio are on. For example,
        // Bluetooth permission granted with Bluetooth off gives bluetoothReady false.
        // permissionsReady needs both permissions.
        MeshReadinessState(
            permissionsReady = bluetoothPermission && wifiPermission,
            bluetoothReady = bluetoothPermission && values[2] as Boolean,
            wifiReady = wifiPermission && values[3] as Boolean,
            nearbyRelayReady = values[4] as Boolean
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MeshReadinessState())

    private val _onlineTestState = MutableStateFlow(OnlineConnectionTestState())
    val onlineTestState: StateFlow<OnlineConnectionTestState> = _onlineTestState

    val activeStories: StateFlow<List<StoryEntity>> = db.storyDao().observeActive()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val groups: StateFlow<List<GroupEntity>> = db.groupDao().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Hard ceiling on how many emergency messages the feed may request. Page size and the current
     * limit both start at 20.
     */
    private val emergencyFeedMax = 500
    private val _emergencyFeedPageSize = MutableStateFlow(20)
    val emergencyFeedPageSize: StateFlow<Int> = _emergencyFeedPageSize
    private val _emergencyFeedLimit = MutableStateFlow(20)

    /**
     * flatMapLatest cancels the previous query and starts a new one each time the limit changes.
     */
    val emergencyFeed: StateFlow<List<MessageEntity>> = _emergencyFeedLimit.flatMapLatest { limit ->
        db.messageDao().observeEmergencyFeed(limit = limit)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Reports more rows only when the last query filled its whole limit and the limit is still
     * under the ceiling. A limit of 20 with 20 rows gives true, 13 rows gives false, and a limit
     * of 500 always gives false.
     */
    val emergencyFeedHasMore: StateFlow<Boolean> = emergencyFeed.combine(_emergencyFeedLimit) { list, limit ->
        list.size >= limit && limit < emergencyFeedMax
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val pendingGatewayCount: StateFlow<Int> = db.gatewayQueueDao().pendingCountFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * An empty string means no chat is selected.
     */
    private val _selectedChatId = MutableStateFlow("")
    val selectedChatId: StateFlow<String> = _selectedChatId

    /**
     * StateFlow drops a value equal to the current one, so setting the same chat id twice in a row
     * notifies collectors only once.
     */
    private val _openChatEvent = MutableStateFlow("")
    val openChatEvent: StateFlow<String> = _openChatEvent

    /**
     * A blank chat id yields an empty list without touching the database. Switching chats cancels
     * the previous chat's query.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val selectedChatMessages: StateFlow<List<MessageEntity>> = _selectedChatId
        .flatMapLatest { chatId ->
            if (chatId.isBlank()) kotlinx.coroutines.flow.flowOf(emptyList())
            else db.messageDao().observeByChat(chatId)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val deviceAzimuthDeg: StateFlow<Float> = compassSensor.azimuthDegrees
    private val _myGps = MutableStateFlow(GpsSnapshot())
    val myGps: StateFlow<GpsSnapshot> = _myGps

    private val _gpsHealth = MutableStateFlow(GpsHealthState())
    val gpsHealth: StateFlow<GpsHealthState> = _gpsHealth
    private val _compassTarget = MutableStateFlow<CompassTarget?>(null)
    val compassTarget: StateFlow<CompassTarget?> = _compassTarget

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
    private val lastPingAtByTarget = mutableMapOf<String, Long>()
    private val lastMeshCheckAtByTarget = mutableMapOf<String, Long>()
}
