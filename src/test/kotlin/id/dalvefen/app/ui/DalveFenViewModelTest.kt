package id.dalvefen.app.ui

import RelayStandIn
import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.data.local.StoryEntity
import id.dalvefen.app.location.LocationPayload
import id.dalvefen.app.mesh.EmergencyQuickActions
import id.dalvefen.app.mesh.EmergencyStatusAction
import id.dalvefen.app.mesh.PresetMessages
import id.dalvefen.app.network.PulledMessageDto
import id.dalvefen.app.network.RelayApiClient
import id.dalvefen.app.goOnline
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The view model as MainActivity builds it, on DalveFenApp, with the relay URL on the in-process stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DalveFenApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DalveFenViewModelTest {
    private val relay = RelayStandIn.start(0)
    private val base = "http://127.0.0.1:${relay.port()}"
    private val app = ApplicationProvider.getApplicationContext<DalveFenApp>()
    private val db = app.db
    /**
     * Owns the view models that vm() creates. Clearing it cancels their viewModelScope, and with
     * it the collectors that watch launched there.
     */
    private val store = ViewModelStore()

    @After
    fun stop() { store.clear(); relay.stop() }

    private fun vm(): DalveFenViewModel {
        app.goOnline(base)
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[DalveFenViewModel::class.java]
    }

    /** A registered view model: the background loop has minted and kept a relay token. */
    private fun registeredVm(): DalveFenViewModel {
        val vm = vm()
        // ifBlank turns an empty token into null, so until keeps polling until registration has
        // stored one.
        until { app.identityPrefs.authToken.ifBlank { null } }
        return vm
    }

    /** Another user of the relay, driven through the app's RelayApiClient and CryptoManager. */
    private inner class Peer(name: String) {
        val me = CryptoManager.generateIdentity().copy(displayName = name)
        var token = ""
        /**
         * The client reads token through the getter lambda and writes it through the setter
         * lambda, so the token minted by registerUser is sent on every later call. A refused
         * registration fails the test at construction.
         */
        val client = RelayApiClient({ base }, { token }, { token = it }).also { assertTrue(it.registerUser(me)) }
        /**
         * The user id fills both the first and second fields, the same way becomeUser builds its
         * contact row.
         */
        val contact = ContactEntity(me.userId, me.userId, name, me.publicKeyB64, me.meshIdHex)
        /**
         * Derived from Peer's private key and the other side's public key. open and send only work
         * with the app if the app derives the same AES-128 key from its side.
         */
        fun key(publicKeyB64: String) = CryptoManager.derivePeerAes128Key(me.privateKeyB64, publicKeyB64)
        fun open(m: PulledMessageDto, key: ByteArray) =
            String(CryptoManager.decryptAes128Gcm(CryptoManager.decodeBase64(m.ciphertextB64), key))
        /**
         * Pulls again on every call and returns null until a message of that kind is there, so it
         * can be polled directly with until.
         */
        fun message(kind: String) = client.pullMessagesAndReceipts(me.userId).messages.firstOrNull { it.kind == kind }
        fun send(to: String, msgId: String, kind: String, text: String, key: ByteArray) = assertTrue(client.sendEphemeralMessage(
            msgId, me.userId, to, CryptoManager.encodeBase64(CryptoManager.encryptAes128Gcm(text.toByteArray(), key)), kind))
    }

    /**
     * Polls get for up to 20 seconds and returns its first non-null value. Each pass idles the
     * main looper so posted main-thread work runs, then sleeps 100 ms so background threads can
     * progress, which gives about 200 tries. When time runs out, check throws
     * IllegalStateException with "timed out".
     */
    private fun <T : Any> until(get: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
        }
    }

    /** Keeps a WhileSubscribed flow running, as a screen collecting it does. */
    private fun <T> DalveFenViewModel.watch(flow: StateFlow<T>) = flow.also { viewModelScope.launch { it.collect {} } }

    /**
     * Runs the suspend DAO calls from the test thread.
     */
    private fun <T> q(block: suspend () -> T) = runBlocking { block() }

    /**
     * Graphics mode NATIVE gives a real Bitmap, so compress writes actual PNG bytes for a 40×30
     * image. Each call overwrites the same cache file.
     */
    private fun picture(): Uri {
        val file = File(app.cacheDir, "foto.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun registersTestsTheConnectionAndChangesRelayUrl() {
        val vm = registeredVm()
        // Registration is checked from outside: another relay user finds the app user by id.
        assertEquals(vm.identity.value.userId, Peer("Budi").client.searchUser(vm.identity.value.userId)?.userId)
        vm.testConnection()
        val test = until { vm.onlineTestState.value.takeIf { it.checked } }
        assertTrue(test.relayReachable && test.registeredOnRelay)

        // Loopback port 1 is a URL where the test expects no relay to answer, so the next test
        // must end with relayReachable false.
        vm.updateRelayUrl("http://127.0.0.1:1")
        assertEquals("http://127.0.0.1:1", vm.relayUrl.value)
        vm.testConnection()
        until { vm.onlineTestState.value.takeIf { !it.testing && !it.relayReachable } }
    }

    @Test
    fun contactsBySearchQrRemoveAndServerBackup() {
        val vm = registeredVm()
        val budi = Peer("Budi")
        val said = mutableListOf<String>()
        // Three bad inputs: empty, too short, and the user's own id in lower case, which shows the
        // own-PIN check ignores case. The list is compared right after the loop with no waiting,
        // so these errors reach the third callback before each call returns.
        for (pin in listOf("", "ab1", vm.identity.value.userId.lowercase())) vm.searchAndAddContactOnline(pin, {}, { said += it })
        assertEquals(listOf("Masukkan PIN 6 karakter teman", "PIN harus terdiri dari 6 huruf/angka",
            "Tidak bisa menambahkan PIN Anda sendiri sebagai teman"), said)

        var added = false
        // The peer's id is given in lower case and is still found on the relay.
        vm.searchAndAddContactOnline(budi.me.userId.lowercase(), { added = true }, { said += it })
        until { added.takeIf { it } }
        assertEquals(budi.me.publicKeyB64, q { db.contactDao().findByUserId(budi.me.userId) }?.publicKeyB64)

        val cici = CryptoManager.generateIdentity().copy(displayName = "Cici")
        vm.pairContactFromQrPayload(QrPairingHelper.encodePayload(cici))
        until { q { db.contactDao().findByUserId(cici.userId) } }
        // The JSON form may carry only the user id and key
        val dedi = CryptoManager.generateIdentity()
        vm.pairContactFromQrPayload("""{"userId":"${dedi.userId}","publicKeyB64":"${dedi.publicKeyB64}"}""")
        // The JSON carries no name, so the stored username falls back to the user id.
        assertEquals(dedi.userId, until { q { db.contactDao().findByUserId(dedi.userId) } }.username)
        // Removed directly so that, after Cici is removed as well, the server backup holds Budi
        // alone.
        q { db.contactDao().deleteByUserId(dedi.userId) }
        vm.removeContact(cici.userId)
        until { vm.statusBanner.value?.takeIf { it == "Kontak dihapus dari daftar teman" } }
        assertNull(q { db.contactDao().findByUserId(cici.userId) })

        vm.backupContactsToServer()
        until { vm.statusBanner.value?.takeIf { it.startsWith("Cadangan kontak") } }
        val me = vm.identity.value.userId
        // Budi's client reads the backup stored under the app user's id.
        assertEquals(listOf(budi.me.userId), budi.client.pullContacts(me).getOrThrow().contacts.map { it.contactId })
        q { db.contactDao().deleteByUserId(budi.me.userId) }
        // Budi's local row was just deleted, so it can only come back from the server backup.
        vm.syncNow()
        until { q { db.contactDao().findByUserId(budi.me.userId) } }
    }

    @Test
    fun chatTextBothWaysWithReceiptsUnreadCountAndOutbox() {
        val vm = registeredVm()
        val budi = Peer("Budi")
        val me = vm.identity.value
        q { db.contactDao().upsert(budi.contact) }
        vm.sendOnlineChatText(budi.contact, "halo")
        assertEquals("halo", budi.open(until { budi.message("chat_text") }, budi.key(me.publicKeyB64)))

        budi.send(me.userId, "b1", "chat_text", "halo juga", budi.key(me.publicKeyB64))
        // unreadCountsByChat is keyed by the peer's user id.
        val unread = vm.watch(vm.unreadCountsByChat)
        until { unread.value[budi.me.userId]?.takeIf { it == 1 } }
        assertEquals("halo juga", q { db.messageDao().findByMsgId("b1") }?.body)
        // The given pendingOnlineReadReceipts SQL picks unread rows, so the sync loop sends the receipt unopened.
        until { budi.client.pullMessagesAndReceipts(budi.me.userId).readReceipts.firstOrNull { it.msgId == "b1" } }
        // Set before selectChat; the test relies on this so that opening the chat marks its rows
        // read.
        app.isAppInForeground = true
        vm.selectChat(budi.me.userId)
        // Once every row is read, the chat's entry leaves the map entirely rather than showing 0.
        until { unread.value[budi.me.userId] == null }
        // Opened as soon as it is stored, before the loop's next pass: opening the chat itself sends the receipt.
        budi.send(me.userId, "b2", "chat_text", "baca", budi.key(me.publicKeyB64))
        // Waits for b2 to be stored unread and without a receipt, so the selectChat that follows
        // is what sends the receipt.
        until { q { db.messageDao().findByMsgId("b2") }?.takeIf { !it.isRead && !it.readReceiptSent } }
        vm.selectChat(budi.me.userId)
        until { budi.client.pullMessagesAndReceipts(budi.me.userId).readReceipts.firstOrNull { it.msgId == "b2" } }

        // A message stored while unsent is encrypted, queued and flushed by the loop's outbox pass.
        q { db.messageDao().insertIgnore(MessageEntity("late", budi.me.userId, me.userId, me.displayName, "nanti", "text")) }
        until { budi.client.pullMessagesAndReceipts(budi.me.userId).messages.firstOrNull { it.msgId == "late" } }
        // deliveryStatus 1 is the value the row reaches once the outbox pass has handed it to the
        // relay.
        until { q { db.messageDao().findByMsgId("late") }?.takeIf { it.deliveryStatus == 1 } }
    }

    @Test
    fun imagesAreSentCompressedAndReceivedOnDisk() {
        val vm = registeredVm()
        val budi = Peer("Budi")
        val me = vm.identity.value
        vm.sendOnlineCompressedImage(budi.contact, picture(), "foto")
        val sent = until { budi.message("chat_image") }
        // The caption travels as the encrypted text; the compressed picture goes in mediaBase64
        // outside that ciphertext.
        assertEquals("foto", budi.open(sent, budi.key(me.publicKeyB64)))
        assertTrue(sent.mediaB64!!.isNotEmpty())

        val jpeg = CryptoManager.decodeBase64(sent.mediaB64!!)
        // Sends the app's own JPEG bytes back with a caption and a MIME type. The app must store
        // them as an "image" row whose file on disk matches byte for byte.
        assertTrue(budi.client.sendEphemeralMessage("img1", budi.me.userId, me.userId, CryptoManager.encodeBase64(
            CryptoManager.encryptAes128Gcm("balas".toByteArray(), budi.key(me.publicKeyB64))), "chat_image", null, jpeg, "image/jpeg"))
        val row = until { q { db.messageDao().findByMsgId("img1") } }
        assertEquals("image", row.kind)
        assertEquals(jpeg.toList(), File(row.mediaLocalPath!!).readBytes().toList())
    }

    /** The app's data now belongs to [user]: its identity and token, one [contact], its [groups] and no messages; a fresh view model reads them. */
    private fun becomeUser(user: LocalIdentity, token: String, contact: LocalIdentity, groups: List<GroupEntity>): DalveFenViewModel {
        // Drops the current view model so that vm() builds a new one that reads the swapped
        // identity.
        store.clear()
        // Restores the identity together with its token, so the new user needs no new
        // registration.
        app.identityPrefs.restoreIdentity(user, token)
        // Deletes rows one at a time, then inserts one contact and the given groups. The resulting
        // database holds only what the new user should see.
        q {
            db.messageDao().deleteAll()
            db.contactDao().getAll().forEach { db.contactDao().deleteByUserId(it.userId) }
            db.contactDao().upsert(ContactEntity(contact.userId, contact.userId, contact.displayName, contact.publicKeyB64, contact.meshIdHex))
            db.groupDao().getAll().forEach { db.groupDao().deleteByGroupId(it.groupId) }
            groups.forEach { db.groupDao().upsert(it) }
        }
        return vm()
    }

    /**
     * Takes the first emission of the chat flow as a snapshot; callers poll it with until.
     */
    private fun groupBodies(groupId: String) = q { db.messageDao().observeChat(groupId).first() }.map { it.body }

    @Test
    fun groupCreatedByOneAppUserIsReadByAnotherAndDeleted() {
        val vm = registeredVm()
        val budi = Peer("Budi")
        val ani = vm.identity.value
        // Saved before switching users, so Ani can be restored later without registering again.
        val aniToken = app.identityPrefs.authToken
        q { db.contactDao().upsert(budi.contact) }
        var groupId = ""
        vm.createGroup("Tim", listOf(budi.me.userId)) { groupId = it }
        until { groupId.ifEmpty { null } }
        val group = q { db.groupDao().findById(groupId) }!!
        vm.sendGroupChatText(group, "rapat")
        vm.sendGroupCompressedImage(group, picture())
        // The group image reaches Budi through the relay tagged with the group id.
        assertEquals(groupId, until { budi.message("group_image") }.groupId)

        // Budi's app receives the invite and the text through its own pull and receive code.
        val member = becomeUser(budi.me, budi.token, ani, emptyList())
        // The invite gives Budi's database the same group key the creator generated.
        assertEquals(group.groupKeyB64, until { q { db.groupDao().findById(groupId) } }.groupKeyB64)
        until { groupBodies(groupId).takeIf { "rapat" in it } }
        member.sendGroupChatText(q { db.groupDao().findById(groupId) }!!, "siap")
        until { q { db.messageDao().observeChat(groupId).first() }.firstOrNull { it.body == "siap" && it.deliveryStatus == 1 } }

        // Ani's group row is restored from the copy read before the switch. Budi's reply must
        // arrive through the normal pull.
        val creator = becomeUser(ani, aniToken, budi.me, listOf(group))
        until { groupBodies(groupId).takeIf { "siap" in it } }
        creator.deleteGroup(groupId)
        until { creator.statusBanner.value?.takeIf { it == "Grup dihapus dari daftar lokal" } }
        assertNull(q { db.groupDao().findById(groupId) })
    }

    @Test
    fun storiesArePostedSeenAndExpire() {
        val vm = registeredVm()
        val budi = Peer("Budi")
        val me = vm.identity.value
        q { db.contactDao().upsert(budi.contact) }
        vm.postOnlineStory("Halo semua", null)
        val story = until { budi.client.pullStories(budi.me.userId).firstOrNull() }
        assertEquals("Halo semua", String(CryptoManager.decryptAes128Gcm(CryptoManager.decodeBase64(story.ciphertextB64),
            CryptoManager.deriveGroupAes128Key(me.userId))))
        // Watched so the WhileSubscribed flow keeps running while the test polls it.
        val active = vm.watch(vm.activeStories)
        until { active.value.firstOrNull { it.storyId == story.storyId } }

        // The story expired 1 ms before it was inserted; activeStories leaves out rows whose
        // expiresAt has passed.
        q { db.storyDao().upsert(StoryEntity("old", budi.me.userId, "Budi", "lama", expiresAt = System.currentTimeMillis() - 1)) }
        until { active.value.none { it.storyId == "old" }.takeIf { it } }
    }

    @Test
    fun chatManagementMuteLockPreviewAndDelete() {
        // Not registered: everything this test checks is local state.
        val vm = vm()
        val budi = Peer("Budi")
        q {
            db.contactDao().upsert(budi.contact)
            // Two rows in Budi's chat with timestamps 1 and 2; the preview must be the later one,
            // "dua".
            db.messageDao().insertIgnore(MessageEntity("m1", budi.me.userId, budi.me.userId, "Budi", "satu", "text", timestamp = 1))
            db.messageDao().insertIgnore(MessageEntity("m2", budi.me.userId, budi.me.userId, "Budi", "dua", "text", timestamp = 2))
        }
        val previews = vm.watch(vm.recentMessagesByChat)
        assertEquals("dua", until { previews.value[budi.me.userId] }.body)

        vm.toggleMuteChat(budi.me.userId)
        // Checked with no waiting, so the mute is written to preferences before toggleMuteChat
        // returns.
        assertEquals(setOf(budi.me.userId), app.identityPrefs.mutedChatIds)
        vm.toggleChatLock(budi.me.userId, true)
        until { vm.lockedChatIds.value.takeIf { budi.me.userId in it } }
        assertTrue(q { db.contactDao().findByUserId(budi.me.userId) }!!.isLocked)

        vm.deleteChat(budi.me.userId)
        until { previews.value.isEmpty().takeIf { it } }
        // Put in an unrelated chat "x", so clearAllChats is shown to go beyond one chat.
        q { db.messageDao().insertIgnore(MessageEntity("m3", "x", "x", "X", "tiga", "text")) }
        vm.clearAllChats()
        until { vm.statusBanner.value?.takeIf { it == "Semua chat berhasil dibersihkan" } }
        assertNull(q { db.messageDao().findByMsgId("m3") })
    }

    @Test
    fun appLockWithMainAndDecoyPin() {
        val vm = vm()
        val budi = Peer("Budi")
        q { db.contactDao().upsert(budi.contact) }
        // configureAppLock returns an error text, or null when it succeeds. Its third argument is
        // the decoy PIN, which must differ from the main PIN.
        assertEquals("PIN samaran harus berbeda dari PIN utama", vm.configureAppLock("1234", "1234", "1234"))
        assertNull(vm.configureAppLock("1234", "1234", "9876"))
        vm.toggleChatLock(budi.me.userId, true)
        until { vm.lockedChatIds.value.takeIf { budi.me.userId in it } }
        val contacts = vm.watch(vm.contacts)
        until { contacts.value.firstOrNull { it.userId == budi.me.userId } }

        vm.lockApp()
        // lockApp updates both the view model's mode and the app-wide unlocked flag at once.
        assertEquals(AppLockMode.LOCKED to false, vm.appLockMode.value to app.isAppUnlocked)
        assertEquals("PIN salah", vm.unlockWithPin("0000"))
        // The decoy PIN unlocks into DECOY mode, where contacts with locked chats are hidden.
        assertNull(vm.unlockWithPin("9876"))
        assertEquals(AppLockMode.DECOY, vm.appLockMode.value)
        until { contacts.value.none { it.userId == budi.me.userId }.takeIf { it } }
        // The main PIN works even from DECOY and brings the hidden contact back.
        assertNull(vm.unlockWithPin("1234"))
        until { contacts.value.firstOrNull { it.userId == budi.me.userId } }

        vm.lockApp()
        vm.unlockWithBiometric()
        assertEquals(AppLockMode.UNLOCKED to true, vm.appLockMode.value to app.isAppUnlocked)
        // Turning the lock off needs the main PIN, and it clears both the view model flag and the
        // stored lock.
        assertNull(vm.disableAppLock("1234"))
        assertFalse(vm.appLockEnabled.value || app.identityPrefs.hasAppLock())
    }

    @Test
    fun emergencyByRelayAndMeshAndLongMeshChatIsRefused() {
        val vm = registeredVm()
        val budi = Peer("Budi")
        val me = vm.identity.value
        vm.sendPing(budi.contact)
        assertEquals("Ping!!", budi.open(until { budi.message("ping") }, budi.key(me.publicKeyB64)))
        // A second ping straight away is refused with a wait banner.
        vm.sendPing(budi.contact)
        until { vm.statusBanner.value?.takeIf { it.startsWith("Tunggu") } }

        vm.sendEmergencyStatus(EmergencyStatusAction.MEDICAL_HELP, budi.contact)
        until { vm.statusBanner.value?.takeIf { it == "SOS sent via Relay" } }
        // The count of 2 covers the first ping and the emergency status; the refused second ping
        // is expected to add none.
        assertEquals(2, budi.client.pullMessagesAndReceipts(budi.me.userId).messages.count { it.kind == "ping" })

        // A quick action is not sent to the relay; it is put in the mesh queue.
        vm.sendQuickAction(EmergencyQuickActions.all.first(), budi.contact)
        until { vm.statusBanner.value?.takeIf { it == "'${EmergencyQuickActions.all.first().label}' masuk antrean mesh" } }
        vm.sendPreset(PresetMessages.all.first(), null)
        until { vm.statusBanner.value?.takeIf { it.startsWith("Preset #") } }
        // Sixteen words, one more than the 15-word mesh limit, so the banner names the limit.
        vm.sendCustom15WordChat((1..16).joinToString(" ") { "kata$it" }, budi.contact)
        until { vm.statusBanner.value?.takeIf { it.contains("15") } }
    }

    @Test
    fun locationIsSentAndAFriendsRequestIsAnsweredAutomatically() {
        // Permission and a fix are set before the view model exists, so its location read finds a
        // GPS position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.2; longitude = 106.8; accuracy = 5f; time = System.currentTimeMillis()
        })
        val vm = registeredVm()
        val budi = Peer("Budi")
        val me = vm.identity.value
        q { db.contactDao().upsert(budi.contact) }
        vm.sendMyLocation(budi.contact)
        val pushed = LocationPayload.decode(budi.open(until { budi.message("location_push") }, budi.key(me.publicKeyB64)))!!
        assertEquals(-6.2 to 106.8, pushed.latitude to pushed.longitude)
        // Acknowledges every pulled id. The test relies on acked messages leaving the pull, so the
        // final wait can only be met by a new location_push.
        budi.client.sendDeliveryAck(budi.me.userId, budi.client.pullMessagesAndReceipts(budi.me.userId).messages.map { it.msgId })

        // Both the global switch and Budi's own switch are turned on before the request arrives.
        vm.toggleGlobalAutoLocation(true)
        vm.toggleContactAutoLocation(budi.me.userId, true)
        until { q { db.contactDao().findByUserId(budi.me.userId) }?.takeIf { it.allowAutoLocation } }
        // The app answers a location_req with a location_push by itself, without any user action.
        budi.send(me.userId, "req1", "location_req", "LOC_REQ", budi.key(me.publicKeyB64))
        until { budi.message("location_push") }
    }

    @Test
    fun backupExportImportAndAutomaticBackup() {
        val vm = vm()
        q { db.messageDao().insertIgnore(MessageEntity("m1", "BOB234", "BOB234", "Bob", "simpan", "text")) }
        val file = File(app.cacheDir, "backup.zip")
        // The picker URI is backed by a single cache file: writes go to it and reads come from it,
        // so restore reads exactly what backup wrote.
        val uri = Uri.parse("content://picker/backup.zip")
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        vm.createBackup(uri)
        // The count in the banner is the number of rows saved, here the one inserted message.
        until { vm.statusBanner.value?.takeIf { it == "Backup selesai: 1 pesan disimpan" } }
        q { db.messageDao().deleteAll() }
        vm.restoreBackup(uri)
        until { vm.statusBanner.value?.takeIf { it.startsWith("Restore selesai: 1 pesan") } }
        assertEquals("simpan", q { db.messageDao().findByMsgId("m1") }?.body)

        vm.createAutomaticBackup()
        until { vm.statusBanner.value?.takeIf { it.startsWith("Backup lokal tersimpan") } }
    }

    @Test
    fun profileNamePhotoAndNewPinReachTheRelay() {
        val vm = registeredVm()
        val budi = Peer("Budi")
        // Registers again under the new name; Budi sees the change through a search.
        vm.updateProfileAndRegister("Ani")
        until { budi.client.searchUser(vm.identity.value.userId)?.takeIf { it.displayName == "Ani" } }
        vm.updateProfilePhoto(picture())
        until { budi.client.searchUser(vm.identity.value.userId)?.takeIf { it.avatarB64.isNotEmpty() } }
        vm.removeProfilePhoto()
        until { budi.client.searchUser(vm.identity.value.userId)?.takeIf { it.avatarB64.isEmpty() } }

        val old = vm.identity.value.userId
        // A new PIN means a new user id, and the same display name is registered under it.
        vm.regeneratePin()
        val fresh = until { vm.identity.value.userId.takeIf { it != old } }
        until { budi.client.searchUser(fresh)?.takeIf { it.displayName == "Ani" } }
    }
}
