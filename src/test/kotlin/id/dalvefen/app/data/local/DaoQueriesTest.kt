/*
 * Tests AppDatabase DAO queries under Robolectric, covering unread counts per chat, the emergency
 * feed, cross-transport duplicate lookup, online outbox order and attempts, mesh queue polling
 * with ack and gateway state, and story expiry. The msg helper builds a text message "halo" from
 * "bob" whose flags and time can be changed per case.
 */
package id.dalvefen.app.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DaoQueriesTest {
    private val db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext<Context>())

    /**
     * Defaults: incoming, unread, not via mesh, timestamp 1000.
     */
    private fun msg(id: String, chat: String, incoming: Boolean = true, read: Boolean = false, mesh: Boolean = false, ts: Long = 1_000L) =
        MessageEntity(id, chat, "bob", "Bob", "halo", "text", viaMesh = mesh, timestamp = ts, isIncoming = incoming, isRead = read)

    @Test
    fun unreadCountsPerChatAndMarkRead() = runBlocking {
        val dao = db.messageDao()
        // Only incoming unread rows count: "3" is read and "4" is outgoing, so chat A has 2 and
        // chat B has 1.
        listOf(msg("1", "A"), msg("2", "A"), msg("3", "A", read = true), msg("4", "A", incoming = false), msg("5", "B"))
            .forEach { dao.insertIgnore(it) }
        // Compared as a set because this query's row order is not asserted.
        assertEquals(setOf(ChatUnreadCount("A", 2), ChatUnreadCount("B", 1)), dao.observeUnreadCounts().first().toSet())
        dao.markChatRead("A")
        // Once A is marked read it drops out of the result instead of showing a count of 0.
        assertEquals(listOf(ChatUnreadCount("B", 1)), dao.observeUnreadCounts().first())
    }

    @Test
    fun emergencyFeedIsNewestFirstAndLimited() = runBlocking {
        val dao = db.messageDao()
        // The prefix match ignores case, so "emr-2" counts and "plain" does not, giving a total of
        // 3.
        listOf(msg("EMR-1", "A", ts = 1), msg("emr-2", "B", ts = 3), msg("EMR-3", "A", ts = 2), msg("plain", "A", ts = 9))
            .forEach { dao.insertIgnore(it) }
        assertEquals(3, dao.observeEmergencyFeedTotal().first())
        // Newest first by timestamp: emr-2 (3), then EMR-3 (2); the limit of 2 drops EMR-1 (1).
        assertEquals(listOf("emr-2", "EMR-3"), dao.observeEmergencyFeed(2).first().map { it.msgId })
    }

    @Test
    fun crossTransportDuplicateMatchesTransportAndWindow() = runBlocking {
        val dao = db.messageDao()
        dao.insertIgnore(msg("relay-1", "bob", ts = 5_000L))
        // The row at 5000 matches on chat, sender, text, a viaMesh flag equal to the one passed,
        // and a time at or after 4000.
        assertTrue(dao.hasCrossTransportDuplicate("bob", "bob", "halo", viaMesh = false, sinceTs = 4_000L))
        // With viaMesh true the stored false row no longer matches.
        assertFalse(dao.hasCrossTransportDuplicate("bob", "bob", "halo", viaMesh = true, sinceTs = 4_000L))
        // sinceTs 6000 is later than the row's 5000, so it is outside the window.
        assertFalse(dao.hasCrossTransportDuplicate("bob", "bob", "halo", viaMesh = false, sinceTs = 6_000L))
        // The read variant also needs isRead, and this row is unread.
        assertFalse(dao.hasReadCrossTransportDuplicate("bob", "bob", "halo", viaMesh = false, sinceTs = 4_000L))
    }

    @Test
    fun outboxPendingOldestFirstAttemptsAndChatDelete() = runBlocking {
        val dao = db.onlineOutboxDao()
        // Enqueued newest first, yet pending returns them oldest first by createdAt: m1 (10), then
        // m2_x (20).
        dao.enqueue(OnlineOutboxEntity("m2_x", "m2", "x", "G1", "group_text", "c2", createdAt = 20))
        dao.enqueue(OnlineOutboxEntity("m1", "m1", "bob", null, "chat_text", "c1", createdAt = 10))
        assertEquals(listOf("m1", "m2_x"), dao.pending().map { it.msgId })
        // recordAttempt raises attempts to 1 and sets lastTryAt to the value passed, 99.
        dao.recordAttempt("m1", 99L)
        assertEquals(1 to 99L, dao.pending().first().let { it.attempts to it.lastTryAt })
        // Deleting for "G1" removes the row enqueued with "G1", leaving only m1, and the pending
        // count drops to 1.
        dao.deleteForChat("G1")
        assertEquals(listOf("m1"), dao.pending().map { it.msgId })
        assertEquals(1, dao.observePendingCount().first())
    }

    @Test
    fun meshQueuePollsThroughCommittedImpl() = runBlocking {
        val dao = db.meshQueueDao()
        val now = 1_000L
        fun row(id: String, next: Long = 0, ack: Boolean = false, exp: Long = 0, created: Long = 0) =
            MeshQueueEntity(id, "AA==", 2, 4, 1, createdAt = created, nextTransmitAt = next, expectsAck = ack, expiresAt = exp)
        // At now 1000: relayA and relayB are due relays created at 1 and 2, "later" is not due
        // until 2000, "expired" ran out at 500, and "mine" expects an ack.
        listOf(row("relayB", created = 2), row("relayA", created = 1), row("later", next = 2_000), row("expired", exp = 500),
            row("mine", ack = true)).forEach { dao.insertIfNew(it) }
        // Inserting an id that already exists returns -1 and adds no row.
        assertEquals(-1L, dao.insertIfNew(row("relayA")))
        // Only due, unexpired relay rows come back, oldest created first; an expiresAt of 0, as on
        // relayA, is not treated as expired.
        assertEquals(listOf("relayA", "relayB"), dao.pollReadyRelay(now).map { it.msgIdHex })
        // Rows that expect an ack form the originated queue, apart from the relay poll.
        assertEquals(listOf("mine"), dao.pollReadyOriginated(now).map { it.msgIdHex })
        dao.markAcked("mine")
        // After markAcked the row is no longer polled.
        assertTrue(dao.pollReadyOriginated(now).isEmpty())
        // With the attempt recorded at 5000, relayA is no longer ready at 1000.
        dao.recordAttempt("relayA", 5_000L)
        assertEquals(listOf("relayB"), dao.pollReadyRelay(now).map { it.msgIdHex })
        // All five rows count as pending for the gateway, including the acked, expired and
        // not-yet-due ones.
        assertEquals(5, dao.observePendingGatewayCount().first())
        dao.markUploadedViaGateway("relayB")
        // markUploadedViaGateway takes relayB out of the gateway upload poll.
        assertFalse(dao.pollPendingGatewayUpload().any { it.msgIdHex == "relayB" })
    }

    @Test
    fun storiesExpire() = runBlocking {
        val dao = db.storyDao()
        dao.upsert(StoryEntity("old", "bob", "Bob", "lama", createdAt = 1, expiresAt = 100))
        dao.upsert(StoryEntity("new", "bob", "Bob", "baru", createdAt = 2, expiresAt = 300))
        // A story whose expiresAt equals the time passed, 100, is already left out.
        assertEquals(listOf("new"), dao.observeActive(100).first().map { it.storyId })
        dao.deleteExpired(100)
        // deleteExpired(100) removed "old", so even at time 0 only "new" is returned.
        assertEquals(listOf("new"), dao.observeActive(0).first().map { it.storyId })
    }
}
