/*
 * Runs RelayApiClient against RelayStandIn on a loopback port, with a new relay for each test
 * instance that is stopped in @After. Each Device keeps the token its client mints and supplies it
 * on later calls. registered() creates an identity and asserts that it registers. The tests cover
 * repeat registration, user search, contact push and pull, an encrypted message with delivery and
 * read receipts, story delivery and expiry, and session recovery for an identity that lost its
 * token.
 */
package id.dalvefen.app.network

import RelayStandIn
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.ContactEntity
import java.util.function.LongSupplier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RelayApiClientTest {
    /**
     * Port 0 lets the system choose a free port, and relay.port() reports it.
     */
    private val relay = RelayStandIn.start(0)
    private val base = "http://127.0.0.1:${relay.port()}"

    /** One user's identity and client, wired as DalveFenApp wires it: the minted token is kept and sent. */
    private class Device(val me: LocalIdentity, baseUrl: String) {
        var token = ""
        /**
         * tokenProvider reads the same field that onTokenMinted writes.
         */
        val client = RelayApiClient(baseUrlProvider = { baseUrl }, tokenProvider = { token }, onTokenMinted = { token = it })
    }

    private fun registered(name: String) = Device(CryptoManager.generateIdentity().copy(displayName = name), base)
        .also { assertTrue(it.client.registerUser(it.me)) }

    @After
    fun stop() = relay.stop()

    @Test
    fun messageFromAIsReadByBAndReceiptsComeBack() {
        val a = registered("Ani")
        val b = registered("Budi")
        val minted = a.token
        assertTrue(minted.isNotBlank())
        // Registering again while holding the token succeeds and leaves the token unchanged.
        assertTrue(a.client.registerUser(a.me))
        assertEquals(minted, a.token)

        // Search finds a user by mesh ID hex as well as by user ID.
        assertEquals(a.me.userId, b.client.searchUser(a.me.meshIdHex)?.userId)
        val budi = a.client.searchUser(b.me.userId)!!
        val contact = ContactEntity(userId = budi.userId, username = budi.username, displayName = budi.displayName,
            publicKeyB64 = budi.publicKey, meshIdHex = budi.meshIdHex)
        assertTrue(a.client.pushContacts(a.me.userId, listOf(contact), emptyList(), replace = true).isSuccess)
        val ani = b.client.pullContacts(b.me.userId).getOrThrow().incomingContacts.single()
        assertEquals(a.me.userId to "Ani", ani.contactId to ani.displayName)

        // The message is sealed with the key from a's private key and b's public key. b derives
        // the same key from its own private key and a's public key, as returned by pullContacts.
        val sealed = CryptoManager.encryptAes128Gcm("halo".toByteArray(),
            CryptoManager.derivePeerAes128Key(a.me.privateKeyB64, budi.publicKey))
        assertTrue(a.client.sendEphemeralMessage("msg_1", a.me.userId, b.me.userId, CryptoManager.encodeBase64(sealed), "chat_text"))
        val got = b.client.pullMessagesAndReceipts(b.me.userId).messages.single()
        val pairKey = CryptoManager.derivePeerAes128Key(b.me.privateKeyB64, ani.publicKey)
        assertEquals("halo", String(CryptoManager.decryptAes128Gcm(CryptoManager.decodeBase64(got.ciphertextB64), pairKey)))
        assertTrue(b.client.sendDeliveryAck(b.me.userId, listOf(got.msgId)))
        assertTrue(b.client.sendReadReceipts(b.me.userId, listOf(got.msgId)))
        val stats = b.client.checkHealthAndStats()
        // After the ACK and the read receipt, the relay reports 2 registered users and 0 queued
        // messages.
        assertEquals(Triple(true, 2, 0), Triple(stats.reachable, stats.registeredUsers, stats.queuedMessages))

        val back = a.client.pullMessagesAndReceipts(a.me.userId)
        assertEquals(listOf("msg_1"), back.deliveredMsgIds)
        assertEquals(b.me.userId, back.readReceipts.single().readerId)
    }

    @Test
    fun storyOfAReachesBAndExpires() {
        val a = registered("Ani")
        val b = registered("Budi")
        // The story key depends only on the sender's user ID, so a recipient rebuilds it from
        // story.senderId.
        val sealed = CryptoManager.encryptAes128Gcm("kabar".toByteArray(), CryptoManager.deriveGroupAes128Key(a.me.userId))
        assertTrue(a.client.postStory("st_1", a.me.userId, listOf(b.me.userId), CryptoManager.encodeBase64(sealed)))

        val story = b.client.pullStories(b.me.userId).single()
        val key = CryptoManager.deriveGroupAes128Key(story.senderId)
        assertEquals("kabar", String(CryptoManager.decryptAes128Gcm(CryptoManager.decodeBase64(story.ciphertextB64), key)))
        // The relay clock moves 24 h plus 1 s ahead, after which pullStories returns nothing.
        relay.clock = LongSupplier { System.currentTimeMillis() + 24 * 3_600_000L + 1_000 }
        assertTrue(b.client.pullStories(b.me.userId).isEmpty())
    }

    @Test
    fun idRegisteredWithoutItsTokenIsRecoveredBySignature() {
        val me = CryptoManager.generateIdentity()
        // Both devices here use a base URL ending in /relay.php.
        val first = Device(me, "$base/relay.php")
        assertTrue(first.client.registerUser(me))
        val restored = Device(me, "$base/relay.php")

        // A second device with the same identity but no token is refused with a message starting
        // "HTTP 409". recoverUserSession then gives it a token.
        val refused = restored.client.registerUserResult(me).exceptionOrNull()?.message.orEmpty()
        assertTrue(refused, refused.startsWith("HTTP 409"))
        assertTrue(restored.client.recoverUserSession(me).isSuccess)
        assertTrue(restored.client.registerUser(me))
        // Recovery mints a different token, and the first device can no longer register.
        assertNotEquals(first.token, restored.token)
        assertFalse(first.client.registerUser(me))
    }
}
