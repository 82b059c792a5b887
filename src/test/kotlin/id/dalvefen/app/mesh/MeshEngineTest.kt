/*
 * Runs several MeshEngine instances side by side. Each Node holds its own in-memory Room database,
 * identity and clock, plus a broadcaster that records outgoing bytes instead of sending them. A
 * test enqueues through one engine, then pumpInto drains that node's queue and feeds every
 * recorded packet to the chosen receivers' handleIncomingMeshBytes. Pumping a receiver carries its
 * ACKs or replies back. Time moves only when a test adds to a node's clock, so cooldowns, relay
 * jitter and retry delays are crossed on purpose. Each Node registers itself in nodes, and every
 * database is closed after each test.
 */
package id.dalvefen.app.mesh

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.AppDatabase
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.location.GpsSnapshot
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Engines over separate in-memory databases; each one's broadcaster output is handed to the next. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MeshEngineTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each Node adds itself here when its database is built, so closeDatabases reaches every one.
     */
    private val nodes = mutableListOf<Node>()

    private inner class Node(name: String) {
        val identity: LocalIdentity = CryptoManager.generateIdentity().copy(displayName = name)
        val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build().also { nodes += this }
        val sent = mutableListOf<ByteArray>()
        val alerts = mutableListOf<String>()
        val sharedWith = mutableListOf<String>()
        val probes = mutableListOf<Triple<String, Int, String>>()
        // The broadcaster returns this as the number of peers reached. At 0 nothing is recorded,
        // which is a send that reached nobody.
        var reach = 1
        var autoFulfill = false
        // The clock starts at an arbitrary nonzero value, and tests only ever add to it.
        var clock = 1_000_000L
        // Every engine reports the same fixed position (-6.2, 106.8), which is why a relayed
        // emergency carries that latitude. The broadcaster records raw only when reach > 0 and
        // always returns reach to the engine. Probe results and chat alert bodies are collected
        // into lists so tests can assert on them.
        val engine = MeshEngine(
            myIdentityProvider = { identity },
            autoFulfillEnabled = { autoFulfill },
            contactDao = db.contactDao(),
            messageDao = db.messageDao(),
            meshQueueDao = db.meshQueueDao(),
            localLocationProvider = { GpsSnapshot(-6.2, 106.8, 9, 1_700_000_000L, "gps", false) },
            onLocationSharedThroughMesh = { sharedWith += it.userId },
            payloadBroadcaster = { raw -> if (reach > 0) sent += raw; reach },
            unknownPeerResolver = { null },
            onChatMessageAlert = { _, _, body, _, _ -> alerts += body },
            groupDao = db.groupDao(),
            onPeerProbeResult = { sender, hops, requestId -> probes += Triple(sender, hops, requestId) },
            clockMs = { clock },
        )

        // Describes this node as a contact, built from its own identity, for other nodes to store.
        fun contact(allowAutoLocation: Boolean = false) = ContactEntity(
            userId = identity.userId, username = identity.userId, displayName = identity.displayName,
            publicKeyB64 = identity.publicKeyB64, meshIdHex = identity.meshIdHex, allowAutoLocation = allowAutoLocation,
        )

        // Knowing works one way only: a.knows(b) adds b to a's contacts. allowAutoLocation is set
        // on the stored row for other, so it is this node's permission toward other.
        suspend fun knows(other: Node, allowAutoLocation: Boolean = false) =
            db.contactDao().upsert(other.contact(allowAutoLocation))

        /** Pumps the queue and hands every packet it sent to [to]; returns those packets. */
        suspend fun pumpInto(vararg to: Node): List<ByteArray> {
            // Packets from earlier pumps were already cleared, so out holds only what this pump
            // sent.
            engine.pumpMeshQueue()
            val out = sent.toList().also { sent.clear() }
            // Every packet goes to every target in the order given, so passing the same node
            // twice, as in (b, b), makes it arrive twice.
            out.forEach { raw -> to.forEach { it.engine.handleIncomingMeshBytes(raw) } }
            return out
        }
    }

    @After
    fun closeDatabases() = nodes.forEach { it.db.close() }

    @Test
    fun fifteenWordChatArrivesDecryptedOnceAndTheSenderRowIsAcked() = runBlocking {
        val a = Node("Ani"); val b = Node("Budi")
        a.knows(b); b.knows(a)
        val text = "Kami aman di posko utara dekat masjid"
        val packet = a.engine.enqueueCustom15WordChat(text, b.contact()).getOrThrow()

        // b receives the packet twice. Exactly one stored message and one alert show that the
        // duplicate is dropped. ISO-8859-1 maps each byte to one character, so a plaintext word in
        // the payload would appear as a substring.
        val raw = a.pumpInto(b, b).single()
        assertFalse(String(raw, Charsets.ISO_8859_1).contains("posko"))
        val stored = b.db.messageDao().allForBackup()
        assertEquals(1, stored.size)
        assertEquals(text, stored.single().body)
        assertEquals(a.identity.userId, stored.single().chatId)
        assertEquals(listOf(text), b.alerts)

        // b's pump carries the ACK back. The sender's queue row becomes acked, and its stored
        // outgoing message gets deliveryStatus 2.
        b.pumpInto(a)
        assertTrue(a.db.meshQueueDao().findByMsgIdHex(packet.msgIdHex)!!.acked)
        assertEquals(2, a.db.messageDao().allForBackup().single().deliveryStatus)
    }

    @Test
    fun emergencyStatusWithoutTargetReachesAThirdEngineThroughTheSecond() = runBlocking {
        val a = Node("Ani"); val b = Node("Budi"); val c = Node("Cici")
        // With a null target, the preset is built from the enum's msgType, presetText and
        // priority, and sent to no particular peer.
        EmergencyStatusAction.MEDICAL_HELP.let { a.engine.enqueueOutgoingPreset(PresetMessageItem(it.msgType, it.presetText, it.priority), null) }.getOrThrow()
        val fromA = MeshPacketCodec.decode(a.pumpInto(b).single())

        // Moving b's clock ahead by the maximum jitter makes b's relay of the packet due on this
        // pump.
        b.clock += JitterCalculator.MAX_DELAY_MS
        val fromB = MeshPacketCodec.decode(b.pumpInto(c).single())
        assertEquals(fromA.msgIdHex, fromB.msgIdHex)
        // The relay keeps the message ID and uses up one hop of TTL.
        assertEquals(fromA.ttlHops - 1, fromB.ttlHops)

        val feed = c.db.messageDao().observeEmergencyFeed(10).first()
        assertEquals(EmergencyStatusAction.MEDICAL_HELP.presetText, feed.single().body)
        assertEquals(-6.2, feed.single().latitude!!, 1e-6)
        // The relaying node also keeps the emergency in its own feed.
        assertEquals(1, b.db.messageDao().observeEmergencyFeed(10).first().size)
    }

    @Test
    fun locationRequestIsAnsweredOnlyWhenThePolicyAllows() = runBlocking {
        val a = Node("Ani"); val b = Node("Budi")
        a.knows(b); b.knows(a, allowAutoLocation = true)

        a.engine.sendLocationRequest(b.contact()).getOrThrow()
        a.pumpInto(b)
        // b allows auto location for a, but autoFulfill is false, so b only sends an ACK. The
        // request is still stored as a location_request message.
        val onlyAck = b.pumpInto(a).map { MeshPacketCodec.decode(it).msgType }
        assertEquals(listOf(MeshPacketCodec.MSG_TYPE_ACK), onlyAck)
        assertTrue(b.sharedWith.isEmpty())
        assertEquals("location_request", b.db.messageDao().allForBackup().single().kind)

        b.autoFulfill = true
        // Moving past the cooldown lets a second request out. With both switches on, b pushes its
        // location, and a stores b's latitude on the contact and an incoming location_push
        // message.
        a.clock += CooldownTier.STATUS_PRESET_LOCATION.durationMs
        a.engine.sendLocationRequest(b.contact()).getOrThrow()
        a.pumpInto(b)
        b.pumpInto(a)
        assertEquals(listOf(a.identity.userId), b.sharedWith)
        assertEquals(-6.2, a.db.contactDao().findByUserId(b.identity.userId)!!.lastKnownLat!!, 1e-6)
        assertEquals("location_push", a.db.messageDao().allForBackup().single { it.isIncoming }.kind)
    }

    @Test
    fun probeReportsTheRequestIdAndHops() = runBlocking {
        val a = Node("Ani"); val b = Node("Budi")
        // Only a knows b, yet b still answers the probe.
        a.knows(b)
        val request = a.engine.requestPeerStatus(b.contact()).getOrThrow()
        a.pumpInto(b)
        b.pumpInto(a)
        // The result carries b's mesh ID, 1 hop for direct delivery, and the request's msgIdHex,
        // and the request row becomes acked.
        assertEquals(listOf(Triple(b.identity.meshIdHex, 1, request.msgIdHex)), a.probes)
        assertTrue(a.db.meshQueueDao().findByMsgIdHex(request.msgIdHex)!!.acked)
    }

    @Test
    fun unreachedRowStaysQueuedAndAnUnackedOneIsRetriedUntilAcked() = runBlocking {
        val a = Node("Ani"); val b = Node("Budi")
        a.knows(b); b.knows(a)
        // With reach 0, nothing is recorded, and the row must stay queued for a later pump.
        a.reach = 0
        a.engine.sendPing(b.contact()).getOrThrow()
        assertTrue(a.pumpInto(b).isEmpty())

        a.reach = 1
        // No receivers are given, so the packet goes out but nothing ACKs it.
        val first = a.pumpInto()
        assertEquals(1, first.size)
        // An immediate second pump sends nothing, because an unacked row waits before it is
        // retried.
        assertTrue(a.pumpInto().isEmpty())
        // After 60 s, the same msgId is sent again. b receives it twice yet stores one message.
        a.clock += 60_000L
        val retry = a.pumpInto(b, b)
        assertEquals(MeshPacketCodec.decode(first.single()).msgIdHex, MeshPacketCodec.decode(retry.single()).msgIdHex)
        assertEquals(1, b.db.messageDao().allForBackup().size)

        b.pumpInto(a)
        // Once b's ACK has arrived, nothing is resent even after the retry delay has passed.
        a.clock += 60_000L
        assertTrue(a.pumpInto().isEmpty())
    }

    @Test
    fun sixteenWordChatIsRefusedAndNothingIsQueued() = runBlocking {
        val a = Node("Ani"); val b = Node("Budi")
        // Sixteen words is one more than allowed. The call fails with that message and the queue
        // stays empty, so the check runs before anything is enqueued.
        val words = (1..16).joinToString(" ") { "kata$it" }
        val result = a.engine.enqueueCustom15WordChat(words, b.contact())
        assertEquals("Melebihi 15 kata!", result.exceptionOrNull()?.message)
        assertTrue(a.db.meshQueueDao().allForBackup().isEmpty())
    }
}
