/*
 * Runs a Bluetooth Low Energy link for mesh packets in both roles at once. It hosts a GATT server
 * with one writable characteristic, advertises the service UUID, and scans for other devices that
 * advertise it. Incoming bytes reach onPacketReceived by two paths: a GATT write to the local
 * characteristic, or service data of at least 43 bytes in a scan result. Scanning fills a map of
 * peers keyed by address. broadcastPacket reads that map and opens short-lived GATT client
 * connections that request a larger MTU, discover the service, write the packet once and close.
 * start must succeed before any peers are found, stop tears everything down, and each change is
 * reported as a fresh status snapshot.
 */
package id.dalvefen.app.mesh

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * onStatusChanged gets a newly built snapshot after every state change, and onPacketReceived gets
 * raw bytes from both the scan path and the GATT server path, with no deduplication between them.
 */
class BleMeshTransport(
    private val context: Context,
    private val onStatusChanged: (BleTransportStatus) -> Unit = {},
    private val onPacketReceived: (ByteArray) -> Unit
) {

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("0000B4A0-0000-1000-8000-00805F9B34FB")
        val CHAR_PACKET_UUID: UUID = UUID.fromString("0000B4A1-0000-1000-8000-00805F9B34FB")
        /**
         * Peers not seen in a scan for two minutes are dropped when status is read or a packet is
         * sent.
         */
        private const val PEER_STALE_MS = 120_000L
        /**
         * Minimum gap between two connection attempts to the same address, counted from when the
         * attempt starts.
         */
        private const val GATT_CONNECT_COOLDOWN_MS = 1_500L
        /**
         * Caps how many of the most recently seen peers one broadcastPacket call tries to reach.
         */
        private const val MAX_WRITE_PEERS_PER_SEND = 6
    }

    private data class DiscoveredBlePeer(
        val device: BluetoothDevice,
        val lastSeenMs: Long
    )

    // Both stay null on hardware without Bluetooth, which start and status report as unsupported.
    private val bluetoothManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter: BluetoothAdapter? = bluetoothManager?.adapter

    // Keyed by device address, so repeated scan results for one device overwrite its entry and
    // refresh lastSeenMs.
    private val discoveredDevices = ConcurrentHashMap<String, DiscoveredBlePeer>()
    // Holds at most one open client connection per address while a send is in progress;
    // broadcastPacket skips addresses found here.
    private val inFlightConnections = ConcurrentHashMap<String, BluetoothGatt>()
    // Entries are never pruned except by stop, so a peer that drops out and comes back keeps its
    // old attempt time.
    private val lastConnectAttemptAt = ConcurrentHashMap<String, Long>()
    // A long write's fragments per client address, put together at their offsets until executed;
    // offset 0 starts a new one, so a write left unexecuted leaves nothing behind in the next.
    private val preparedWrites = ConcurrentHashMap<String, ByteArray>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null
    private var gattServer: BluetoothGattServer? = null

    // advertisingActive becomes true only in onStartSuccess, while scanningActive and
    // gattServerActive are set right after their start calls.
    private var advertisingActive = false
    private var scanningActive = false
    private var gattServerActive = false
    private var lastError: String? = null

    @SuppressLint("MissingPermission")
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            advertisingActive = true
            lastError = null
            emitStatus()
        }

        override fun onStartFailure(errorCode: Int) {
            advertisingActive = false
            lastError = "BLE Advertise gagal (kode $errorCode)"
            emitStatus()
        }
    }

    @SuppressLint("MissingPermission")
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Tangkap paket data langsung dari service data iklan BLE
            val serviceData = result.scanRecord?.getServiceData(ParcelUuid(SERVICE_UUID))
            // Service data shorter than 43 bytes is ignored, but the device is still recorded as a
            // peer below.
            if (serviceData != null && serviceData.size >= MeshPacketCodec.HEADER_BYTES) {
                onPacketReceived(serviceData)
            }

            // Every scan result, whether or not it carried a packet, marks the device as seen now
            // and triggers a status emit.
            discoveredDevices[result.device.address] = DiscoveredBlePeer(result.device, System.currentTimeMillis())
            emitStatus()
        }

        override fun onScanFailed(errorCode: Int) {
            scanningActive = false
            lastError = "BLE Scan gagal (kode $errorCode)"
            emitStatus()
        }
    }

    @SuppressLint("MissingPermission")
    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // A plain write is passed on as received; a prepared (long) write is held until
            // onExecuteWrite. Writes to any other characteristic are dropped but still acknowledged below.
            if (characteristic.uuid == CHAR_PACKET_UUID && value != null) {
                if (!preparedWrite) onPacketReceived(value)
                else preparedWrites[device.address] = (preparedWrites[device.address]?.takeIf { offset > 0 } ?: ByteArray(0))
                    .let { it.copyOf(maxOf(it.size, offset + value.size)) }.also { value.copyInto(it, offset) }
            }
            if (responseNeeded) {
                // Replies with success when the client asked for a response, echoing a prepared
                // fragment as the client checks it; a failure to send it is swallowed.
                runCatching {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, if (preparedWrite) value else null)
                }
            }
        }

        override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
            val packet = preparedWrites.remove(device.address)
            if (execute && packet != null) onPacketReceived(packet)
            runCatching { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null) }
        }

        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            if (service.uuid == SERVICE_UUID) {
                // Corrects the flag that start set from addService's return value, since that only
                // says the request was queued and this callback gives the real outcome.
                gattServerActive = status == BluetoothGatt.GATT_SUCCESS
                if (!gattServerActive) {
                    lastError = "GATT addService gagal (status $status)"
                }
                emitStatus()
            }
        }
    }

    val status: BleTransportStatus
        get() {
            // Reading status has a side effect: stale peers are removed first, so discoveredPeers
            // counts only devices seen within PEER_STALE_MS.
            pruneStalePeers()
            return BleTransportStatus(
                adapterAvailable = adapter != null,
                bluetoothEnabled = adapter?.isEnabled == true,
                permissionsGranted = hasRequiredPermissions(),
                gattServerActive = gattServerActive,
                advertisingActive = advertisingActive,
                scanningActive = scanningActive,
                discoveredPeerCount = discoveredDevices.size,
                lastError = lastError
            )
        }

    // From Android 12 on, all three Bluetooth runtime permissions are required; below that, either
    // location permission is enough.
    fun hasRequiredPermissions(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPerm(Manifest.permission.BLUETOOTH_SCAN) && 
            hasPerm(Manifest.permission.BLUETOOTH_ADVERTISE) && 
            hasPerm(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            hasPerm(Manifest.permission.ACCESS_FINE_LOCATION) || hasPerm(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

    private fun hasPerm(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    fun start() {
        val currentAdapter = adapter
        if (currentAdapter == null) {
            lastError = "Perangkat tidak mendukung Bluetooth"
            emitStatus(); return
        }
        // Only this branch clears the active flags, because the stack has already stopped these
        // services when the adapter is off.
        if (!currentAdapter.isEnabled) {
            lastError = "Bluetooth belum dinyalakan"
            gattServerActive = false; advertisingActive = false; scanningActive = false
            emitStatus(); return
        }
        if (!hasRequiredPermissions()) {
            lastError = "Izin Bluetooth/BLE belum diberikan"
            emitStatus(); return
        }

        lastError = null

        if (!gattServerActive) {
            runCatching {
                // Tutup dulu kalau ada sisa server lama
                gattServer?.close()
                gattServer = null

                val openedServer = bluetoothManager?.openGattServer(context, gattServerCallback)
                if (openedServer != null) {
                    val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                    // Remote clients can write with or without a response; nothing is readable or
                    // notifiable.
                    service.addCharacteristic(BluetoothGattCharacteristic(CHAR_PACKET_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
                    gattServer = openedServer
                    gattServerActive = openedServer.addService(service)
                } else {
                    gattServerActive = false; lastError = "GATT Server tidak dapat dibuka"
                }
            }.onFailure {
                gattServerActive = false; lastError = "GATT Server gagal: ${it.message}"
            }
        }

        if (!advertisingActive) {
            runCatching {
                // The advertiser is null on devices that cannot act as a peripheral; in that case
                // the error is recorded and advertisingActive stays false.
                advertiser = currentAdapter.bluetoothLeAdvertiser
                val currentAdvertiser = advertiser
                if (currentAdvertiser == null) {
                    lastError = "BLE Peripheral Advertising tidak didukung perangkat ini"
                } else {
                    val settings = AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setConnectable(true).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).build()
                    
                    // The device name is left out to keep the payload small, so only the service
                    // UUID is advertised.
                    val data = AdvertiseData.Builder()
                        .addServiceUuid(ParcelUuid(SERVICE_UUID))
                        .setIncludeDeviceName(false)
                        .build()
                    currentAdvertiser.startAdvertising(settings, data, advertiseCallback)
                }
            }.onFailure {
                advertisingActive = false; lastError = "BLE Advertise gagal: ${it.message}"
            }
        }

        if (!scanningActive) {
            runCatching {
                scanner = currentAdapter.bluetoothLeScanner
                // The filter limits results to devices advertising SERVICE_UUID, so
                // discoveredDevices holds only mesh peers.
                val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build())
                val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                scanner?.startScan(filters, settings, scanCallback)
                scanningActive = scanner != null
            }.onFailure {
                scanningActive = false; lastError = "BLE Scan gagal: ${it.message}"
            }
        }

        emitStatus()
    }

    @SuppressLint("MissingPermission")
    fun broadcastPacket(rawPacket: ByteArray): Int {
        if (adapter?.isEnabled != true || !hasRequiredPermissions()) return 0
        
        // Batasi kalau paket mesh terlalu besar (a GATT attribute value holds at most 512 bytes)
        if (rawPacket.size > 512) return 0

        pruneStalePeers()
        val now = System.currentTimeMillis()
        
        var connectStarted = 0
        // Example: with 10 fresh peers, only the 6 seen most recently are considered, and any
        // already in flight or tried within 1500 ms are skipped, so fewer than 6 may be started.
        for (peer in discoveredDevices.values.sortedByDescending { it.lastSeenMs }.take(MAX_WRITE_PEERS_PER_SEND)) {
            val device = peer.device
            val address = device.address
            if (inFlightConnections.containsKey(address)) continue
            // A peer never tried uses 0 as its last attempt, so it passes as long as the clock is
            // past 1500.
            if (now - (lastConnectAttemptAt[address] ?: 0L) < GATT_CONNECT_COOLDOWN_MS) continue
            // Stamped before connecting, so a failed connectGatt also puts the address into
            // cooldown.
            lastConnectAttemptAt[address] = now

            // Tandai kalau operasi transmit ini sudah final
            val finished = AtomicBoolean(false)
            val gattRef = AtomicReference<BluetoothGatt?>(null)

            // Guarantees each attempt's connection is torn down once, whichever comes first:
            // completion, error, disconnect or the timeout. It does nothing before gattRef is set,
            // and removes the map entry only if it still points at this same connection.
            fun closeAfterUse(shouldDisconnect: Boolean) {
                val targetGatt = gattRef.get() ?: return
                if (!finished.compareAndSet(false, true)) return
                if (shouldDisconnect) runCatching { targetGatt.disconnect() }
                inFlightConnections.remove(address, targetGatt)
                runCatching { targetGatt.close() }
            }

            val gattCallback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, gattStatus: Int, newState: Int) {
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            // When the MTU request is accepted, service discovery waits for
                            // onMtuChanged; otherwise discovery starts here, and if that also
                            // fails the attempt ends.
                            val mtuRequestAccepted = gatt.requestMtu(512)
                            if (!mtuRequestAccepted && !gatt.discoverServices()) closeAfterUse(true)
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            if (gattStatus != BluetoothGatt.GATT_SUCCESS) { lastError = "BLE GATT terputus (status $gattStatus)"; emitStatus() }
                            // The link is already down, so it is closed without calling
                            // disconnect.
                            closeAfterUse(false)
                        }
                        else -> if (gattStatus != BluetoothGatt.GATT_SUCCESS) { lastError = "BLE GATT koneksi gagal (status $gattStatus)"; emitStatus(); closeAfterUse(true) }
                    }
                }

                override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                    // Discovery goes ahead whatever MTU or status was granted.
                    if (!gatt.discoverServices()) closeAfterUse(true)
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, gattStatus: Int) {
                    if (gattStatus != BluetoothGatt.GATT_SUCCESS) { lastError = "BLE GATT pencarian layanan gagal (status $gattStatus)"; emitStatus(); closeAfterUse(true); return }
                    val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHAR_PACKET_UUID)
                    if (characteristic == null) { lastError = "Perangkat BLE tujuan tidak menyediakan layanan NexHop"; emitStatus(); closeAfterUse(true); return }
                    
                    // The API 33 write call returns a status code, while the older call returns a
                    // boolean, which is mapped to the same codes so one check covers both.
                    val writeStarted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeCharacteristic(characteristic, rawPacket, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    } else {
                        @Suppress("DEPRECATION") characteristic.value = rawPacket
                        @Suppress("DEPRECATION") val legacyWriteStarted = gatt.writeCharacteristic(characteristic)
                        if (legacyWriteStarted) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE
                    }
                    if (writeStarted != BluetoothGatt.GATT_SUCCESS) { lastError = "BLE GATT gagal memulai pengiriman paket (status $writeStarted)"; emitStatus(); closeAfterUse(true) }
                }

                override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, writeStatus: Int) {
                    if (writeStatus != BluetoothGatt.GATT_SUCCESS) { lastError = "BLE GATT gagal menulis paket (status $writeStatus)"; emitStatus() }
                    // Every write completion ends the connection, so each attempt sends exactly
                    // one packet.
                    closeAfterUse(true)
                }
            }

            // autoConnect is false so the attempt either connects directly or fails, and
            // TRANSPORT_LE forces a BLE link.
            val createdGatt = runCatching {
                device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            }.getOrNull()
            
            if (createdGatt != null) {
                gattRef.set(createdGatt)
                inFlightConnections[address] = createdGatt
                // An 8-second guard is scheduled for every attempt; if the exchange already
                // finished, it only makes the no-op close call, otherwise it records a timeout and
                // forces a disconnect.
                mainHandler.postDelayed({
                    if (!finished.get()) { lastError = "BLE GATT koneksi ke perangkat terdekat timeout"; emitStatus() }
                    closeAfterUse(true)
                }, 8_000L)
                connectStarted += 1
            } else {
                lastError = "BLE GATT tidak dapat memulai koneksi ke ${device.address}"; emitStatus()
            }
        }
        return connectStarted
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        runCatching { advertiser?.stopAdvertising(advertiseCallback) }
        runCatching { scanner?.stopScan(scanCallback) }
        // Cancels all pending timeouts, since the connections they guard are closed right below.
        mainHandler.removeCallbacksAndMessages(null)
        // Each in-flight connection is disconnected and closed directly; failures are ignored so
        // one bad handle cannot stop the rest.
        for (gatt in inFlightConnections.values) { runCatching { gatt.disconnect() }; runCatching { gatt.close() } }
        inFlightConnections.clear(); lastConnectAttemptAt.clear()
        runCatching { gattServer?.close() }
        // Peers are forgotten and all flags are reset, so the next start rebuilds server,
        // advertising and scanning from scratch.
        discoveredDevices.clear(); gattServer = null; gattServerActive = false; advertisingActive = false; scanningActive = false
        emitStatus()
    }

    private fun pruneStalePeers() {
        val cutoff = System.currentTimeMillis() - PEER_STALE_MS
        // Example: at now = 200000 the cutoff is 80000, so a peer last seen at 79999 is removed
        // and one seen at 80000 stays.
        discoveredDevices.entries.removeIf { it.value.lastSeenMs < cutoff }
    }

    private fun emitStatus() { onStatusChanged(status) }
}
