/*
 * Starts MeshForegroundService through Robolectric on the manifest's DalveFenApp, then drives its
 * inbound paths by hand. A LAN packet is written over a loopback TCP socket. A BLE packet is
 * delivered as a prepared long write to the service's GATT server, which is reached by reflection.
 * Both must appear in the app database's emergency feed. waitFor polls for this, since the service
 * handles them off the test thread. Diagnostics are checked while the service runs
 * (serviceRunning, LAN listening) and after destroy.
 */
package id.dalvefen.app.mesh

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattServer
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.data.local.ContactEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.DataOutputStream
import java.net.Socket

/** DalveFenApp (from the manifest) is the application here; LAN runs on loopback (LanTransport.LOOPBACK_PROPERTY). */
@RunWith(RobolectricTestRunner::class)
class MeshForegroundServiceTest {
    private val app = ApplicationProvider.getApplicationContext<DalveFenApp>()

    @Test
    fun startReportsDiagnosticsAndALanPacketReachesTheEngine() = runBlocking {
        // The LAN socket must be limited to loopback before the service starts listening.
        assertTrue(LanTransport.loopbackOnly)
        // Nothing listens there: the pump's gateway upload never leaves this machine.
        app.identityPrefs.relayBaseUrl = "http://127.0.0.1:9"
        // The sender is stored as a contact, so the feed row's senderName comes from this
        // contact's display name.
        val sender = CryptoManager.generateIdentity()
        app.db.contactDao().upsert(
            ContactEntity(sender.userId, sender.userId, "Rina", sender.publicKeyB64, sender.meshIdHex)
        )
        // Bluetooth is enabled and the three runtime permissions are granted before the service is
        // created. The reflection on gattServer below depends on the BLE transport having started.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
        val service = Robolectric.buildService(MeshForegroundService::class.java, Intent(MeshForegroundService.ACTION_START))
            .create().startCommand(0, 1)
        try {
            assertTrue(app.meshDiagnostics.value.serviceRunning)
            waitFor { app.meshDiagnostics.value.lan.listening }

            // The packet is built by hand. senderId is derived from the contact's user ID, the
            // target is BROADCAST_ID, priority is critical, TTL is full, message type is 2, and
            // the payload bytes are plain text. The stored body equals that text.
            val packet = MeshPacketCodec.MeshPacket(
                msgId = MeshPacketCodec.newRandomMsgId(),
                senderId = CryptoManager.deriveMeshId8BytesFromString(sender.userId),
                targetId = MeshEngine.BROADCAST_ID,
                priority = MeshPacketCodec.PRIORITY_CRITICAL,
                ttlHops = MeshPacketCodec.MAX_TTL_HOPS,
                latitude = 0.0, longitude = 0.0, accuracyMeters = 0, timestampSeconds = 0L,
                msgType = 2,
                payloadEnc = "Ada orang pingsan".toByteArray(),
            )
            val raw = MeshPacketCodec.encode(packet)
            // Framing is a two-byte big-endian length from writeShort, followed by the encoded
            // bytes.
            Socket("127.0.0.1", LanTransport.LAN_SOCKET_PORT).use { socket ->
                DataOutputStream(socket.getOutputStream()).apply { writeShort(raw.size); write(raw); flush() }
            }
            // The condition is not a suspending function, so each database read is wrapped in
            // runBlocking.
            waitFor { runBlocking { app.db.messageDao().observeEmergencyFeed(5).first() }.isNotEmpty() }
            val row = app.db.messageDao().observeEmergencyFeed(5).first().single()
            assertEquals("Rina", row.senderName)
            assertEquals("Ada orang pingsan", row.body)

            // A BLE peer with a small MTU sends a packet as a long write: fragments at offsets, then execute
            val ble = MeshForegroundService::class.java.getDeclaredField("bleTransport").apply { isAccessible = true }.get(service.get())
            val server = BleMeshTransport::class.java.getDeclaredField("gattServer").apply { isAccessible = true }.get(ble) as BluetoothGattServer
            val characteristic = server.getService(BleMeshTransport.SERVICE_UUID).getCharacteristic(BleMeshTransport.CHAR_PACKET_UUID)
            val peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
            // A fresh msgId keeps the second packet from being dropped as a duplicate of the
            // first.
            val longWrite = MeshPacketCodec.encode(packet.copy(msgId = MeshPacketCodec.newRandomMsgId(), payloadEnc = "Jembatan putus".toByteArray()))
            // Fragments are 18 bytes each. A 50-byte packet, for example, goes as writes of 18, 18
            // and 14 bytes at offsets 0, 18 and 36. Each write is a prepared write with a response
            // needed, and the chunk index serves as the request ID.
            longWrite.toList().chunked(18).forEachIndexed { i, part ->
                shadowOf(server).gattServerCallback.onCharacteristicWriteRequest(peer, i, characteristic, true, true, i * 18, part.toByteArray())
            }
            // Executing with true commits the queued fragments as one packet.
            shadowOf(server).gattServerCallback.onExecuteWrite(peer, 99, true)
            waitFor { runBlocking { app.db.messageDao().observeEmergencyFeed(5).first() }.any { it.body == "Jembatan putus" } }
        } finally {
            // destroy runs even when an assertion fails, and the check after the block expects
            // serviceRunning to be false.
            service.destroy()
        }
        assertTrue(!app.meshDiagnostics.value.serviceRunning)
    }

    /**
     * Polls every 50 ms for up to 10 s, then fails with the message "timed out" through check.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }
}
