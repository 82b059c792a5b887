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
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.MeshDiagnosticsSnapshot
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.LocalBackupManager
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.data.local.StoryEntity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.location.DeviceCompassSensor
import id.dalvefen.app.location.GpsHealthState
import id.dalvefen.app.location.GpsSnapshot
import id.dalvefen.app.mesh.MeshReadinessState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

@OptIn(ExperimentalCoroutinesApi::class)
class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set to true only after the startup restore in init has run while online.
     */
    private var contactsSyncedThisSession = false
    private val app = application as DalveFenApp
    private val db = app.db
    private val prefs = app.identityPrefs
    private val relay = app.relayClient
    private val backupManager = LocalBackupManager(application, db)
    private val compassSensor = DeviceCompassSensor(application)
    /**
     * The identity is read or created once, when the view model is built.
     */
    private val _identity = MutableStateFlow(prefs.getOrCreateIdentity())
    val identity: StateFlow<LocalIdentity?> = _identity.asStateFlow()

    val isOnline = app.connectivityObserver.isOnline()
    private val _manualCrowdMode = MutableStateFlow(prefs.getManualCrowdMode())
    val manualCrowdMode: StateFlow<Boolean> = _manualCrowdMode.asStateFlow()
    private val _relayReachable = MutableStateFlow(true)
    val relayReachable: StateFlow<Boolean> = _relayReachable.asStateFlow()
    /**
     * Crowd mode is on whenever the device is offline or the manual switch is set. For example,
     * online true with manual false gives false, and online false gives true whatever the switch
     * says. The eager initial value repeats this rule from a direct connectivity check, so the
     * value is correct before the first emission.
     */
    val isCrowdMode = combine(isOnline, _manualCrowdMode, _relayReachable) { online: Boolean, manual: Boolean, reachable: Boolean ->
        !online || manual
    }.stateIn(viewModelScope, SharingStarted.Eagerly, !app.connectivityObserver.checkCurrentlyOnline() || prefs.getManualCrowdMode())

    private val _mutedChatIds = MutableStateFlow(prefs.getMutedChatIds())
    val mutedChatIds: StateFlow<Set<String>> = _mutedChatIds.asStateFlow()
    private val _appLockEnabled = MutableStateFlow(prefs.hasAppLock())
    val appLockEnabled: StateFlow<Boolean> = _appLockEnabled.asStateFlow()
    private val _decoyPinEnabled = MutableStateFlow(prefs.hasDecoyPin())
    val decoyPinEnabled: StateFlow<Boolean> = _decoyPinEnabled.asStateFlow()
    /**
     * A device with an app lock set always starts LOCKED; a device without one starts UNLOCKED.
     */
    private val _appLockMode = MutableStateFlow(if (prefs.hasAppLock()) AppLockMode.LOCKED else AppLockMode.UNLOCKED)
    val appLockMode: StateFlow<AppLockMode> = _appLockMode.asStateFlow()

    val outboxPendingCount: StateFlow<Int> = db.onlineOutboxDao()
        .observePendingCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    private val _globalAutoLocation = MutableStateFlow(prefs.getGlobalAllowAutoLocation())
    val globalAutoLocation: StateFlow<Boolean> = _globalAutoLocation.asStateFlow()

    private val _relayUrl = MutableStateFlow(prefs.getRelayBaseUrl())
    val relayUrl: StateFlow<String> = _relayUrl.asStateFlow()

    private val _statusBanner = MutableStateFlow<String?>(null)
    val statusBanner: StateFlow<String?> = _statusBanner.asStateFlow()

    private val _lockedChatIds = MutableStateFlow(prefs.getLockedChatIds())
    val lockedChatIds: StateFlow<Set<String>> = _lockedChatIds.asStateFlow()

    /**
     * The same pattern repeats for messages, unread counts, stories and groups. In DECOY mode,
     * entries whose id is in lockedChatIds are dropped. In any other mode the list passes through
     * unchanged.
     */
    val contacts: StateFlow<List<ContactEntity>> = combine(db.contactDao().observeAll(), _appLockMode, _lockedChatIds) { 
        list: List<ContactEntity>, mode: AppLockMode, locked: Set<String> -> 
        if (mode == AppLockMode.DECOY) list.filter { !locked.contains(it.userId) } else list 
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * associateBy keeps the last message for each chatId. The result has one preview per chat,
     * whatever order observeRecent returns.
     */
    val recentMessagesByChat: StateFlow<Map<String, MessageEntity>> = combine(db.messageDao().observeRecent(), _appLockMode, _lockedChatIds) {
        list: List<MessageEntity>, mode: AppLockMode, locked: Set<String> ->
        val filtered = if (mode == AppLockMode.DECOY) list.filter { !locked.contains(it.chatId) } else list
        filtered.associateBy { it.chatId }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    /**
     * A chat with no unread row is missing from the map rather than mapped to zero.
     */
    val unreadCountsByChat: StateFlow<Map<String, Int>> = combine(db.messageDao().observeUnreadCounts(), _appLockMode, _lockedChatIds) {
        list: List<id.dalvefen.app.data.local.UnreadCountRow>, mode: AppLockMode, locked: Set<String> ->
        val filtered = if (mode == AppLockMode.DECOY) list.filter { !locked.contains(it.chatId) } else list
        filtered.associate { it.chatId to it.cnt }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())
    val meshDiagnostics: StateFlow<MeshDiagnosticsSnapshot> = app.meshDiagnostics
    val peerMeshStatus: StateFlow<Map<String, DalveFenApp.PeerMeshStatus>> = app.peerMeshStatus
    private val _peerOnlineStatus = MutableStateFlow<Map<String, Long>>(emptyMap())
    val peerOnlineStatus: StateFlow<Map<String, Long>> = _peerOnlineStatus.asStateFlow()
    val meshReadiness: StateFlow<MeshReadinessState> = app.meshReadiness.state
    private val _onlineTestState = MutableStateFlow(OnlineConnectionTestState())
    val onlineTestState: StateFlow<OnlineConnectionTestState> = _onlineTestState.asStateFlow()
    /**
     * The current time is read once, when this flow is built, and that cutoff is passed to
     * observeActive for as long as the view model lives.
     */
    val activeStories: StateFlow<List<StoryEntity>> = combine(db.storyDao().observeActive(System.currentTimeMillis()), _appLockMode, _lockedChatIds) {
        list: List<StoryEntity>, mode: AppLockMode, locked: Set<String> ->
        if (mode == AppLockMode.DECOY) list.filter { !locked.contains(it.userId) } else list
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val groups: StateFlow<List<GroupEntity>> = combine(db.groupDao().observeAll(), _appLockMode, _lockedChatIds) {
        list: List<GroupEntity>, mode: AppLockMode, locked: Set<String> ->
        if (mode == AppLockMode.DECOY) list.filter { !locked.contains(it.groupId) } else list
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Caps the emergency feed limit, together with the page size of 10 below.
     */
    private val emergencyFeedMax = 1000
    private val _emergencyFeedPageSize = MutableStateFlow(10)
    val emergencyFeedPageSize: StateFlow<Int> = _emergencyFeedPageSize.asStateFlow()
    /**
     * The visible limit starts at one page. Each new value makes flatMapLatest cancel the old
     * query and start observeEmergencyFeed with the new limit.
     */
    private val _emergencyFeedLimit = MutableStateFlow(_emergencyFeedPageSize.value)
    /**
     * Decoy filtering here uses contactMeshId rather than chatId, so emergency messages are hidden
     * by the sender's mesh id.
     */
    val emergencyFeed: StateFlow<List<MessageEntity>> = combine(
        _emergencyFeedLimit.flatMapLatest { db.messageDao().observeEmergencyFeed(it.toLong()) },
        _appLockMode,
        _lockedChatIds
    ) { list: List<MessageEntity>, mode: AppLockMode, locked: Set<String> ->
        if (mode == AppLockMode.DECOY) {
            list.filter { !locked.contains(it.contactMeshId) }
        } else {
            list
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * True while the list shown is shorter than the database total. For example, 10 shown out of
     * 23 means more can be loaded; 23 out of 23 means none remain.
     */
    val emergencyFeedHasMore: StateFlow<Boolean> = combine(
        emergencyFeed,
        db.messageDao().observeEmergencyFeedTotal()
    ) { list: List<MessageEntity>, total: Int ->
        list.size < total
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val pendingGatewayCount: StateFlow<Int> = db.meshQueueDao()
        .observePendingGatewayCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    private val _selectedChatId = MutableStateFlow<String?>(null)
    val selectedChatId: StateFlow<String?> = _selectedChatId.asStateFlow()
    private val _openChatEvent = MutableStateFlow<String?>(null)
    val openChatEvent: StateFlow<String?> = _openChatEvent.asStateFlow()

    /**
     * transformLatest cancels the previous chat query whenever the chat id, lock mode or locked
     * set changes. With no chat selected, or a locked chat in DECOY mode, an empty list is emitted
     * and no query runs.
     */
    val selectedChatMessages: StateFlow<List<MessageEntity>> = combine(
        _selectedChatId, _appLockMode, _lockedChatIds
    ) { chatId: String?, mode: AppLockMode, locked: Set<String> -> Triple(chatId, mode, locked) }.transformLatest { (chatId: String?, mode: AppLockMode, locked: Set<String>) ->
        if (chatId == null || (mode == AppLockMode.DECOY && locked.contains(chatId))) {
            emit(emptyList())
        } else {
            emitAll(db.messageDao().observeChatMessages(chatId))
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The compass azimuth reads 0 degrees until the sensor first reports.
     */
    private val deviceAzimuthDeg = compassSensor.azimuthFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0f)
    private val _myGps = MutableStateFlow(app.locationHelper.getLastKnownSnapshot())
    val myGps: StateFlow<GpsSnapshot?> = _myGps.asStateFlow()
    /**
     * The GPS health state is built from the last known snapshot, so it is ready before any fresh
     * fix arrives.
     */
    private val _gpsHealth = MutableStateFlow(buildGpsHealth(_myGps.value))
    val gpsHealth: StateFlow<GpsHealthState> = _gpsHealth.asStateFlow()
    /**
     * The compass target starts at the device's own last known position, under the label "Lokasi
     * Saya".
     */
    private val _compassTarget = MutableStateFlow(CompassTarget("Lokasi Saya", _myGps.value.latitude, _myGps.value.longitude))
    val compassTarget: StateFlow<CompassTarget?> = _compassTarget.asStateFlow()

    private val relayRegistrationMutex = Mutex()
    private val chatReadMutex = Mutex()
    private val lastPingAtByTarget = mutableMapOf<String, Long>()
    private val lastMeshCheckAtByTarget = mutableMapOf<String, Long>()

    /**
     * Background loops, crowd mode observation and GPS start before the IO jobs below. The two
     * jobs run concurrently, with no fixed order between them.
     */
    init {
        startBackgroundLoops()
        observeCrowdModeTransitions()
        refreshAndStartGps()
        // The union of locked contact userIds and locked groupIds replaces the stored set in
        // preferences, then updates the flow. After this, the database lock flags decide what
        // DECOY mode hides.
        viewModelScope.launch(Dispatchers.IO) {
            // Sinkronkan daftar chat terkunci dari database
            val lockedIds = (db.contactDao().getAll().filter { it.isLocked }.map { it.userId } +
                    db.groupDao().getAll().filter { it.isLocked }.map { it.groupId }).toSet()
            prefs.setLockedChatIds(lockedIds)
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
