/*
 * Holds the app-lock state (enabled flags, lock mode, locked chat set) and the current chat
 * selection for the UI, and keeps them in step with the shared app object's unlocked flag and
 * foreground chat id. Selecting a chat records it as the foreground chat, then marks it read.
 * Marking read saves the change in the database and then pushes pending read receipts to the
 * relay. The PIN setup methods return null on success or a user-facing error message, checking
 * their inputs in order before anything is saved.
 */
package id.dalvefen.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.data.local.AppLockPinResult
import id.dalvefen.app.data.local.IdentityPrefs
import id.dalvefen.app.network.RelayApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DalveFenViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var app: DalveFenApp
    private lateinit var db: AppDatabase
    private lateinit var prefs: IdentityPrefs
    private lateinit var relay: RelayApiClient
    private lateinit var _identity: MutableStateFlow<LocalIdentity>
    private lateinit var isOnline: StateFlow<Boolean>
    private var isRegisteredOnRelay = false
    private lateinit var isCrowdMode: StateFlow<Boolean>
    private val _appLockEnabled = MutableStateFlow(false)
    private val _decoyPinEnabled = MutableStateFlow(false)
    private val _appLockMode = MutableStateFlow(AppLockMode.LOCKED)
    private val _statusBanner = MutableStateFlow("")
    private val _lockedChatIds = MutableStateFlow<Set<String>>(emptySet())
    private val _selectedChatId = MutableStateFlow<String?>(null)
    private val _openChatEvent = MutableStateFlow<String?>(null)
    private val chatReadMutex = Mutex()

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
                    db.messageDao().markChatRead(chatId)
                    if (!isCrowdMode.value) sendPendingOnlineReadReceipts()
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
        app.setAppUnlocked(true)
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
        app.setAppUnlocked(true)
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
        app.setAppUnlocked(true)
        _statusBanner.value = "PIN Samaran dimatikan"
        return null
    }

    fun unlockWithPin(pin: String): String? {
        // With no lock configured, any input unlocks.
        if (!prefs.hasAppLock()) {
            _appLockMode.value = AppLockMode.UNLOCKED
            app.setAppUnlocked(true)
            return null
        }
        return when (prefs.verifyAppLockPin(pin.trim())) {
            AppLockPinResult.MAIN -> {
                _appLockMode.value = AppLockMode.UNLOCKED
                app.setAppUnlocked(true)
                null
            }
            // The decoy PIN opens the UI in DECOY mode while the app object stays marked as
            // locked.
            AppLockPinResult.DECOY -> {
                _appLockMode.value = AppLockMode.DECOY
                app.setAppUnlocked(false)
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
        app.setAppUnlocked(false)
    }

    fun unlockWithBiometric() {
        if (!prefs.hasAppLock()) return
        _appLockMode.value = AppLockMode.UNLOCKED
        app.setAppUnlocked(true)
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
                _selectedChatId.value = null
                _openChatEvent.value = null
                app.activeForegroundChatId = null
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
}
