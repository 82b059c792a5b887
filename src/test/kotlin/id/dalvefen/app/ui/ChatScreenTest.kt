/*
 * Drives the chat tab of MainActivity under Robolectric with native graphics, with the app pointed
 * at an in-process RelayStandIn. Each Peer acts as another relay user through its own
 * RelayApiClient and can also be written straight into the app's contacts. A RuleChain prepares
 * the application before the activity launches and stops the relay and clears WorkManager
 * afterwards. Tests act on the UI by visible text and content descriptions. They wait through
 * compose.waitUntil on semantics, relay or database state, because results arrive asynchronously.
 * Some tests save screenshots of the decor view under target/screenshots.
 */
package id.dalvefen.app.ui

import RelayStandIn
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.MainActivity
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.MessageEntity
import id.dalvefen.app.network.RelayApiClient
import id.dalvefen.app.goOnline
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The chat tab through MainActivity on DalveFenApp, with the relay URL on the in-process stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    private val relay = RelayStandIn.start(0)
    private val base = "http://127.0.0.1:${relay.port()}"
    /**
     * This is a getter, so every use fetches the application of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DalveFenApp>()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Before MainActivity starts: the relay URL on the stand-in and a validated Wi-Fi network. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The outer rule wraps compose, so before() runs ahead of the activity launch and after()
        // runs once the activity rule has finished.
        override fun before() {
            // The activity's view-model factory is a process-wide singleton holding the first test's application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            app.goOnline(base)
        }

        // Clears WorkManagerImpl's process-wide delegate after the relay is stopped.
        override fun after() { relay.stop(); WorkManagerImpl.setDelegate(null) }
    }).around(compose)

    /** Another user of the relay, through the app's RelayApiClient and CryptoManager. */
    private inner class Peer(name: String) {
        val me = CryptoManager.generateIdentity().copy(displayName = name)
        private var token = ""
        // The peer registers on construction and fails the test if the relay refuses. Its minted
        // token is kept in token.
        val client = RelayApiClient({ base }, { token }, { token = it }).also { assertTrue(it.registerUser(me)) }
        // The key pairs the peer's private key with the app user's public key. It is recomputed on
        // each access from the app's current identity.
        val key get() = CryptoManager.derivePeerAes128Key(me.privateKeyB64, app.identityPrefs.getOrCreateIdentity().publicKeyB64)
        // Also upserts the row into the app database, so the chat list shows the peer without the
        // add-by-PIN dialog, and returns the entity.
        fun asContact() = ContactEntity(me.userId, me.userId, me.displayName, me.publicKeyB64, me.meshIdHex)
            .also { runBlocking { app.db.contactDao().upsert(it) } }
    }

    /**
     * Waits up to 20 s until some node matches, or until none does when present is false.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Calls get again until it returns non-null and hands back that value, failing after 20 s.
     */
    private fun <T : Any> until(get: () -> T?): T {
        var got: T? = null
        compose.waitUntil(20_000) { got = get(); got != null }
        return got!!
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap of its size and writes it as a PNG at quality
     * 100, creating the folder if needed.
     */
    private fun shot(name: String) {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun contactAddedByPinShowsInTheChatList() {
        val budi = Peer("Budi")
        compose.onNodeWithText("Tambah PIN").performClick()
        // "ab1" has three characters and is rejected by the six-character rule. The peer's user ID
        // is then typed in lowercase and is found.
        compose.onNode(hasSetTextAction()).performTextInput("ab1")
        compose.onNodeWithText("Cari & Tambah").performClick()
        waitFor(hasText("PIN harus terdiri dari 6 huruf/angka"))
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(budi.me.userId.lowercase())
        compose.onNodeWithText("Cari & Tambah").performClick()
        waitFor(hasText("Budi"))
        compose.onNodeWithText("Belum ada pesan").assertExists()
        // The dialog's errors stay in the dialog: none is left behind as a banner
        compose.onNodeWithText("PIN harus terdiri dari 6 huruf/angka").assertDoesNotExist()
        shot("chat-list")
    }

    @Test
    fun sentTextShowsItsBubbleAndTheRelayHoldsIt() {
        val budi = Peer("Budi").apply { asContact() }
        waitFor(hasText("Budi"))
        compose.onNodeWithText("Budi").performClick()
        // A banner is showing while the text is typed and sent: it must not take the taps
        compose.onNodeWithContentDescription("Aksi cepat").performClick()
        compose.onNodeWithText("Bisukan Obrolan").performClick()
        waitFor(hasText("dibisukan", substring = true))
        compose.onNode(hasSetTextAction()).performTextInput("halo budi")
        compose.onNodeWithContentDescription("Kirim Pesan").performClick()
        waitFor(hasText("halo budi"))
        // The relay is polled from the peer's side until the message is queued. Decrypting it with
        // the peer's pair key shows the app encrypted it for that peer.
        val held = until { budi.client.pullMessagesAndReceipts(budi.me.userId).messages.firstOrNull() }
        assertEquals("halo budi", String(CryptoManager.decryptAes128Gcm(CryptoManager.decodeBase64(held.ciphertextB64), budi.key)))
        shot("open-chat")
    }

    @Test
    fun receivedMessageShowsUnreadBadgeUntilTheChatIsOpened() {
        val budi = Peer("Budi").apply { asContact() }
        val me = app.identityPrefs.getOrCreateIdentity()
        // Waits until the app holds a relay token, so it is registered before the peer sends to
        // its user ID.
        until { app.identityPrefs.authToken.ifBlank { null } }
        val sealed = CryptoManager.encryptAes128Gcm("apa kabar?".toByteArray(), budi.key)
        assertTrue(budi.client.sendEphemeralMessage("msg_1", budi.me.userId, me.userId, CryptoManager.encodeBase64(sealed), "chat_text"))
        waitFor(hasText("apa kabar?"))
        // "1" is the unread badge. Opening the chat and going back must clear it, while the
        // message preview stays.
        waitFor(hasText("1"))
        compose.onNodeWithText("Budi").performClick()
        compose.onNodeWithContentDescription("Kembali").performClick()
        waitFor(hasText("1"), present = false)
        compose.onNodeWithText("apa kabar?").assertExists()
    }

    @Test
    fun receivedImageShowsItsBubbleAndTheChatTakesAReply() {
        val budi = Peer("Budi").apply { asContact() }
        val me = app.identityPrefs.getOrCreateIdentity()
        until { app.identityPrefs.authToken.ifBlank { null } }
        // A 40×30 JPEG is sent as attachment bytes with its MIME type, and the caption is
        // encrypted with the pair key like a text message.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val caption = CryptoManager.encodeBase64(CryptoManager.encryptAes128Gcm("foto".toByteArray(), budi.key))
        assertTrue(budi.client.sendEphemeralMessage("img_1", budi.me.userId, me.userId, caption, "chat_image", null, jpeg, "image/jpeg"))
        waitFor(hasText("Budi"))
        compose.onNodeWithText("Budi").performClick()
        // The opened chat shows the image with its save action and still accepts a typed reply.
        waitFor(hasText("Simpan gambar"))
        compose.onNodeWithContentDescription("Lampiran gambar").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("bagus")
        compose.onNodeWithContentDescription("Kirim Pesan").performClick()
        waitFor(hasText("bagus"))
    }

    @Test
    fun groupIsDeletedFromItsChatMenuAfterConfirming() {
        val budi = Peer("Budi").asContact()
        // Deleting is local; without the relay, the start-up contact sync cannot bring the group back meanwhile
        relay.stop()
        runBlocking { app.db.groupDao().upsert(GroupEntity("GRP-TIM1", "Tim Relawan", "0011223344556677", budi.userId)) }
        // The group's row is below the contacts: scrolled to once the list holds it
        compose.waitUntil(20_000) {
            runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Tim Relawan")) }.isSuccess
        }
        compose.onNodeWithText("Tim Relawan").performClick()
        compose.onNodeWithContentDescription("Opsi chat").performClick()
        compose.onNodeWithText("🗑️ Hapus Grup").performClick()
        compose.onNodeWithText("Hapus").performClick()
        // After confirming, the group is gone from the list and its row is gone from the database.
        waitFor(hasText("Tim Relawan"), present = false)
        assertNull(runBlocking { app.db.groupDao().findById("GRP-TIM1") })
    }

    @Test
    fun deleteHistoryEmptiesTheChatAfterConfirming() {
        val budi = Peer("Budi").asContact()
        runBlocking {
            // The message is inserted straight into the database as incoming. Deleting the history
            // must leave observeChat empty for that chat.
            app.db.messageDao().insertIgnore(MessageEntity("m1", budi.userId, budi.userId, "Budi", "pesan lama", "text", isIncoming = true))
        }
        waitFor(hasText("Budi"))
        compose.onNodeWithText("Budi").performClick()
        waitFor(hasText("pesan lama"))
        compose.onNodeWithContentDescription("Opsi chat").performClick()
        compose.onNodeWithText("🗑️ Hapus Riwayat Chat").performClick()
        compose.onNodeWithText("Hapus").performClick()
        waitFor(hasText("pesan lama"), present = false)
        assertEquals(0, runBlocking { app.db.messageDao().observeChat(budi.userId).first().size })
    }
}
