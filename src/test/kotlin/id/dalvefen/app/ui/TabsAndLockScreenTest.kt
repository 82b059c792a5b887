/*
 * Runs the real MainActivity Compose UI under Robolectric against a RelayStandIn in the same
 * process, with Budi as a separate relay user driven by his own RelayApiClient. A RuleChain runs
 * the setup resource before the compose rule launches the activity, so the app is already online,
 * Budi is registered and his contact row exists at first render. Helpers poll the semantics tree
 * for up to 20 seconds: for text, for a snackbar, or to click or scroll to the first match.
 * Outcomes are checked in the UI, in the mesh queue table through its DAO, and on the relay
 * through Budi's client.
 */
package id.dalvefen.app.ui

import RelayStandIn
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.MainActivity
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.mesh.MeshForegroundService
import id.dalvefen.app.mesh.PresetMessages
import id.dalvefen.app.network.RelayApiClient
import id.dalvefen.app.goOnline
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** MainActivity on DalveFenApp, online, with the relay URL on the in-process stand-in and one contact, Budi. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TabsAndLockScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own relay and its own Budi.
     */
    private val relay = RelayStandIn.start(0)
    private val app = ApplicationProvider.getApplicationContext<DalveFenApp>()
    private val budi = CryptoManager.generateIdentity().copy(displayName = "Budi")
    private var budiToken = ""
    /**
     * The token is kept in a field that the client reads and writes through lambdas, so
     * registerUser's token is used by later pulls.
     */
    private val budiClient = RelayApiClient({ "http://127.0.0.1:${relay.port()}" }, { budiToken }, { budiToken = it })

    private val compose = createAndroidComposeRule<MainActivity>()

    /** Before MainActivity starts: online, the relay URL on the stand-in, Budi registered there and a contact. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // MainActivity's view-model factory is a process-wide singleton that keeps the first test's application
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            app.goOnline("http://127.0.0.1:${relay.port()}")
            assertTrue(budiClient.registerUser(budi))
            runBlocking { app.db.contactDao().upsert(ContactEntity(budi.userId, budi.userId, "Budi", budi.publicKeyB64, budi.meshIdHex)) }
        }

        // The outer rule's after() runs once the compose rule has finished, so the relay stops
        // only after the activity is gone.
        override fun after() = relay.stop()
    }).around(compose)

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** A snackbar (status banner) whose text contains [part]. */
    private fun waitForBanner(part: String) = compose.waitUntil(20_000) {
        // A snackbar is matched as a text node with an ancestor that has a Dismiss action. The
        // text match is a case-insensitive substring.
        compose.onAllNodes(hasText(part, substring = true, ignoreCase = true) and
            hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss))).fetchSemanticsNodes().isNotEmpty()
    }

    /** [scroll] for nodes inside a scrolling list or panel. */
    private fun click(text: String, scroll: Boolean = false) =
        compose.onAllNodes(hasText(text)).onFirst().apply { if (scroll) performScrollTo() }.performClick()

    /**
     * Scrolls the first scrollable container until the matching node is in view.
     */
    private fun scrollTo(node: SemanticsMatcher) = compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(node)

    /**
     * Counts the queued mesh rows through the DAO's backup query.
     */
    private fun meshQueueSize() = runBlocking { app.db.meshQueueDao().allForBackup().size }

    /** Darurat tab, target Budi. */
    private fun emergencyToBudi() {
        // Waits for the relay token, so that sends to the relay made in the test can succeed.
        compose.waitUntil(20_000) { app.identityPrefs.authToken.isNotBlank() }
        click("Darurat")
        // The target picker opens from its default "Semua (siaran mesh)" entry.
        click("Semua (siaran mesh)")
        click("Budi")
        waitFor("Budi")
    }

    @Test
    fun quickActionGoesToTheMeshQueueAndAStatusToTheRelay() {
        emergencyToBudi()
        click("SOS")
        waitForBanner("SOS")
        // The SOS quick action is queued to the mesh and not sent to the relay.
        assertEquals(1, meshQueueSize())

        click("Kirim Status Darurat")
        click("Terpisah / Cari Rombongan")
        waitForBanner("Relay")
        // The status reaches Budi through the relay, and the mesh queue is still at the 1 left by
        // SOS.
        assertEquals(1, budiClient.pullMessagesAndReceipts(budi.userId).messages.size)
        assertEquals(1, meshQueueSize())
    }

    @Test
    fun statusFallsBackToTheMeshQueueWhenTheRelayIsDown() {
        emergencyToBudi()
        // With the relay stopped, sending the status must fail over to the mesh queue.
        relay.stop()
        click("Kirim Status Darurat")
        click("Terpisah / Cari Rombongan")
        waitForBanner("Mesh")
        assertEquals(1, meshQueueSize())
    }

    @Test
    fun presetMenuListsEveryPresetAndQueuesTheChosenOne() {
        emergencyToBudi()
        scrollTo(hasText("Pesan Preset"))
        click("Pesan Preset")
        // Each preset is listed as "code. text".
        PresetMessages.all.forEach { compose.onNodeWithText("${it.code}. ${it.text}").assertExists() }
        val preset = PresetMessages.all.last()
        click("${preset.code}. ${preset.text}")
        waitForBanner("Preset #${preset.code} diantrekan ke jaringan mesh")
        // Choosing a preset closes the menu, so its entry is no longer in the tree.
        compose.onNodeWithText("${preset.code}. ${preset.text}").assertDoesNotExist()
        assertEquals(1, meshQueueSize())
    }

    @Test
    fun compassShowsTheDistanceToALocationFromAMessage() {
        runBlocking {
            app.db.messageDao().insertIgnore(MessageEntity("loc-1", budi.userId, budi.userId, "Budi", "Lokasi saya", "location",
                latitude = 0.01, longitude = 0.0, isIncoming = true))
        }
        waitFor("Budi")
        // Opens Budi's chat, where the location message offers navigation to its coordinates.
        click("Budi", scroll = true)
        waitFor("Navigasi ke koordinat")
        click("Navigasi ke koordinat", scroll = true)
        waitFor("Arah ke Budi")
        // From the no-fix position (0, 0) to 0.01° north: 1105.7 m straight north
        compose.onNodeWithText("Jarak 1.11 km").assertExists()
        compose.onNodeWithText("0° Utara").assertExists()
    }

    @Test
    fun pinFromTheContactsTabLocksAndTheDecoyPinHidesLockedChats() {
        // Created on the activity, this provider returns the same view model the screen uses.
        val vm = ViewModelProvider(compose.activity)[DalveFenViewModel::class.java]
        vm.toggleChatLock(budi.userId, true)
        compose.waitUntil(20_000) { budi.userId in vm.lockedChatIds.value }
        click("Kontak")
        compose.waitUntil(20_000) { vm.contacts.value.isNotEmpty() }
        scrollTo(hasText("Budi"))
        scrollTo(hasContentDescription("Pengaturan"))
        compose.onNodeWithContentDescription("Pengaturan").performClick()
        compose.onNodeWithText("PIN baru (4-8 digit)").performScrollTo().performTextInput("1234")
        compose.onNodeWithText("Ulangi PIN").performScrollTo().performTextInput("1234")
        click("Aktifkan PIN", scroll = true)
        click("PIN samaran", scroll = true)
        compose.onNodeWithText("PIN utama").performTextInput("1234")
        compose.onNodeWithText("PIN jebakan").performTextInput("9999")
        click("SIMPAN")
        waitFor("PIN aktif • PIN samaran aktif")
        click("Kunci sekarang", scroll = true)

        waitFor("Aplikasi Terkunci")
        // A PIN that matches neither the main nor the decoy PIN shows the error and leaves the app
        // locked.
        compose.onNodeWithText("PIN").performTextInput("5555")
        click("Buka")
        waitFor("PIN salah")
        // The decoy PIN unlocks but hides Budi, whose chat is locked, so the contacts header
        // counts 0.
        compose.onNodeWithText("PIN").performTextInput("9999")
        click("Buka")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Aplikasi Terkunci")).fetchSemanticsNodes().isEmpty() }
        scrollTo(hasText("Kontak (0)"))
        assertTrue(compose.onAllNodes(hasText("Budi")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun settingsPanelSyncsBacksUpTestsTheMeshAndClearsAllChats() {
        runBlocking { app.db.messageDao().insertIgnore(MessageEntity("m1", budi.userId, budi.userId, "Budi", "pesan lama", "text", isIncoming = true)) }
        compose.waitUntil(20_000) { app.identityPrefs.authToken.isNotBlank() }
        click("Kontak")
        // Each button closes the settings dialog, so its result banner is seen
        for ((button, banner) in listOf("Sinkron Sekarang" to "Sinkronisasi Relay selesai", "Cadangkan kontak & grup ke server" to "(1 kontak, 0 grup)",
            "Uji koneksi offline (Mesh)" to "Radar Offline", "Hapus semua chat" to "Semua chat berhasil dibersihkan")) {
            compose.onNodeWithContentDescription("Pengaturan").performClick()
            click(button, scroll = true)
            // Clearing all chats needs a second confirmation.
            if (button == "Hapus semua chat") click("Hapus")
            // Waits until the settings dialog has closed before looking for the banner.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Kontak & Privasi")).fetchSemanticsNodes().isEmpty() }
            waitForBanner(banner)
        }
        assertNull(runBlocking { app.db.messageDao().findByMsgId("m1") })
    }

    @Test
    fun emergencyFeedPageSizeIsChosenUnderLoadMore() {
        runBlocking {
            // 25 incoming rows with the EMR- prefix, which the emergency feed shows.
            repeat(25) { app.db.messageDao().insertIgnore(MessageEntity("EMR-$it", budi.userId, budi.userId, "Budi", "darurat $it", "text", isIncoming = true)) }
        }
        val feed = ViewModelProvider(compose.activity)[DalveFenViewModel::class.java].emergencyFeed
        click("Darurat")
        // Each size is tapped at the default screen width
        for ((size, shown) in listOf(20 to 20, 50 to 25, 10 to 10)) {
            scrollTo(hasText("Per halaman"))
            click("$size")
            // Idles the main looper inside the wait, so the feed's new value is delivered.
            compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); feed.value.size == shown }
        }
    }

    @Test
    fun firstStartPromptsAskForTheMeshPermissionsAndRemindOfBackgroundLocation() {
        // Granted so that the later reminder notification can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        waitFor("Izinkan Bluetooth, Wi-Fi sekitar dan lokasi agar pesan tetap terkirim lewat Mesh saat internet putus.")
        click("Izinkan")
        // Allowing the mesh prompt requests the Bluetooth scan permission and marks the onboarding
        // as seen.
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        assertTrue(app.identityPrefs.meshOnboardingSeen)

        waitFor("Izinkan lokasi latar belakang agar sinyal darurat otomatis tetap mengirim titik GPS terakhir saat baterai kritis.")
        // "Nanti" puts off the prompt and records that it was dismissed.
        click("Nanti")
        assertTrue(app.identityPrefs.backgroundLocationPromptDismissed)
        // A later start follows the prompt that was put off with one reminder notification
        compose.activityRule.scenario.recreate()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.waitUntil(20_000) { notifications.allNotifications.isNotEmpty() }
        assertEquals("Aktifkan Lokasi Latar Belakang", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun meshServiceIsSwitchedOffFromTheReadinessSheet() {
        // Starts the service with ACTION_START and start id 1, so the sheet shows it as active.
        val service = Robolectric.buildService(MeshForegroundService::class.java, Intent(MeshForegroundService.ACTION_START)).create().startCommand(0, 1)
        try {
            click("Mesh !")
            waitFor("Layanan Mesh: Aktif")
            click("Matikan Layanan Mesh", scroll = true)
            // The host's part: Robolectric hands the stop intent to the running service, as Android would
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            waitFor("Layanan Mesh: Tidak aktif")
        } finally {
            // Destroyed even when an assertion fails, so the service does not outlive the test.
            service.destroy()
        }
    }

    @Test
    fun readinessSheetListsWhatIsMissing() {
        // No permissions are granted here, so the sheet lists each missing requirement and shows
        // the service as not active.
        click("Mesh !")
        waitFor("Kesiapan Mesh")
        compose.onNodeWithText("Diperlukan untuk BLE Mesh dan Wi-Fi Direct.").assertExists()
        compose.onNodeWithText("Diperlukan untuk berbagi lokasi dan kompas.").assertExists()
        compose.onNodeWithText("Layanan Mesh: Tidak aktif").assertExists()
    }
}
