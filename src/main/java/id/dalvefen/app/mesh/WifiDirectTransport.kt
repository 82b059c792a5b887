/*
 * Bridges Android Wi-Fi Direct to raw byte frames. start() registers a broadcast receiver, creates
 * a P2P channel on the main looper, starts peer discovery and launches a TCP accept loop on a
 * shared thread pool. Receiver callbacks refresh the peer list, auto-connect to an available peer
 * and record the group owner's address, which a client then announces itself to with a zero-length
 * ping. Each frame travels on its own short-lived socket as a two-byte length followed by the
 * payload, and the reading side hands it to onPacketReceived. Every change funnels through
 * emitStatus, and stop() undoes start by clearing state, closing the listener, stopping discovery
 * and unregistering the receiver.
 */
package id.dalvefen.app.mesh

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.MacAddress
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Local Wi-Fi Direct transport for NexHop protocol frames.
 */
class WifiDirectTransport(
    private val context: Context,
    private val onStatusChanged: (WifiDirectStatus) -> Unit = {},
    private val onPacketReceived: (rawPacket: ByteArray) -> Unit
) {
    // Taken from the application context; when null, band support and wifiEnabled both read as
    // false in the status.
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    // Null when the device has no Wi-Fi Direct service; start() then only records an error, and
    // status reports p2pSupported as false.
    private val manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager

    // Created lazily by start() and never reset by stop(); the receiver and connectToPeer do
    // nothing while it is null.
    private var channel: WifiP2pManager.Channel? = null
    // Cached pool shared by the accept loop, one task per incoming socket and one per outgoing
    // send or ping; stop() does not shut it down, so start() can reuse it.
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private var serverSocket: ServerSocket? = null

    // Keyed by device MAC address and rebuilt from each requestPeers result, so its size is the
    // peer count of the latest list.
    private val discoveredPeers = ConcurrentHashMap<String, WifiP2pDevice>()
    // Host addresses that frames are sent to, filled from the group owner address and from the
    // source of any incoming connection, and pruned when a send fails; a concurrent set because
    // pool threads add and remove entries.
    private val peerAddresses = ConcurrentHashMap.newKeySet<String>()

    // Condition of the accept loop, and also keeps start() from launching a second loop while one
    // runs.
    private var running = false
    private var receiverRegistered = false
    private var discovering = false

    private var p2pEnabled = false
    private var groupFormed = false
    private var isGroupOwner = false
    private var lastError: String? = null
    // Zero lets the first peer update connect at once; with the 15000 ms window, an attempt at
    // t=1000 blocks auto-connect until after t=16000.
    private var lastConnectAttemptMs = 0L

    /**
     * Check if 5GHz band is supported on this device hardware.
     */
    val is5GHzSupported: Boolean
        get() = wifiManager?.is5GHzBandSupported == true

    /**
     * Label for the band Wi-Fi Direct prefers on this device.
     */
    val activeBandLabel: String
        get() = if (is5GHzSupported) "5 GHz (Fallback 2.4 GHz)" else "2.4 GHz"

    companion object {
        /**
         * Used both for listening and for outgoing connections, so every device in the mesh must
         * agree on it.
         */
        const val MESH_SOCKET_PORT = 8988
    }

    private val p2pReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // All broadcasts are ignored until start() has created the channel; any exception
            // below is caught and surfaced as lastError.
            val safeChannel = channel ?: return
            runCatching {
                when (intent.action) {
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                        val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                        // Any value other than ENABLED, including the -1 default for a missing
                        // extra, counts as disabled.
                        p2pEnabled = state == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                        if (!p2pEnabled) {
                            lastError = "Wi-Fi Direct nonaktif (aktifkan Wi-Fi)"
                            // Disabling drops peers and group flags so the status never reports
                            // connections that can no longer exist.
                            discoveredPeers.clear()
                            peerAddresses.clear()
                            groupFormed = false
                            isGroupOwner = false
                        } else {
                            // Clears only the message this branch sets, so other errors such as a
                            // discovery failure stay visible.
                            if (lastError?.contains("Wi-Fi Direct nonaktif") == true) {
                                lastError = null
                            }
                        }
                        emitStatus()
                    }
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                        if (!hasRequiredPermissions()) return@runCatching
                        // The peer list arrives asynchronously on the channel's looper, here the
                        // main thread.
                        manager?.requestPeers(safeChannel) { peers ->
                            runCatching {
                                discoveredPeers.clear()
                                peers.deviceList.forEach { dev ->
                                    discoveredPeers[dev.deviceAddress] = dev
                                }
                                emitStatus()

                                // Auto-connect to the first available peer
                                val now = System.currentTimeMillis()
                                // The timestamp is stored before connectToPeer runs, so further
                                // peer broadcasts during an in-flight connect do not start another
                                // attempt.
                                if (!groupFormed && (now - lastConnectAttemptMs) > 15_000L) {
                                    // Picks the first AVAILABLE device in list order; invited or
                                    // already connected devices are skipped.
                                    val target = peers.deviceList.firstOrNull { it.status == WifiP2pDevice.AVAILABLE }
                                    if (target != null) {
                                        lastConnectAttemptMs = now
                                        connectToPeer(target)
                                    }
                                }
                            }
                        }
                    }
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                        if (!hasRequiredPermissions()) return@runCatching
                        // Group state is read back from connection info rather than from the
                        // intent extras.
                        manager?.requestConnectionInfo(safeChannel) { info ->
                            runCatching {
                                groupFormed = info.groupFormed
                                isGroupOwner = info.isGroupOwner
                                if (info.groupFormed) {
                                    val hostAddress = info.groupOwnerAddress?.hostAddress
                                    // Only a client records the owner's address; the owner learns
                                    // client addresses when clients reach its server socket, which
                                    // the registration ping ensures.
                                    if (!info.isGroupOwner && !hostAddress.isNullOrBlank()) {
                                        peerAddresses += hostAddress
                                        sendRegistrationPing(hostAddress)
                                    }
                                } else {
                                    // Without a group no peer is reachable, so every address is
                                    // dropped.
                                    peerAddresses.clear()
                                }
                                emitStatus()
                            }
                        }
                    }
                }
            }.onFailure {
                lastError = "Wi-Fi Direct error: ${it.message}"
                emitStatus()
            }
        }
    }

    // Android 13 and later check NEARBY_WIFI_DEVICES, earlier versions fine location; this gates
    // start(), both receiver queries and connectToPeer.
    fun hasRequiredPermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPerm(Manifest.permission.NEARBY_WIFI_DEVICES)
        } else {
            hasPerm(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun hasPerm(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    // Built fresh on every read, so it mirrors the fields at that moment.
    val status: WifiDirectStatus get() {
        return WifiDirectStatus(
            p2pSupported = manager != null,
            wifiEnabled = wifiManager?.isWifiEnabled == true,
            permissionsGranted = hasRequiredPermissions(),
            discovering = discovering,
            discoveredPeerCount = discoveredPeers.size,
            groupFormed = groupFormed,
            isGroupOwner = isGroupOwner,
            connectedPeerCount = peerAddresses.size,
            activeBandLabel = activeBandLabel,
            lastError = lastError
        )
    }

    // Called from main-looper callbacks and from pool threads, so onStatusChanged may run on
    // either.
    private fun emitStatus() {
        onStatusChanged(status)
    }

    // Can be called again: receiver registration, channel creation and the accept loop each happen
    // once until stop(), while discovery is requested on every call.
    fun start() {
        val mg = manager
        if (mg == null) {
            lastError = "Wi-Fi Direct tidak didukung perangkat"
            emitStatus()
            return
        }
        if (!hasRequiredPermissions()) {
            lastError = "Izin Wi-Fi Sekitar/Lokasi belum diberikan"
            emitStatus()
            return
        }
        lastError = null

        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            }
            runCatching {
                // If registration throws, receiverRegistered stays false and the next start()
                // tries again.
                ContextCompat.registerReceiver(context, p2pReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                receiverRegistered = true
            }
        }

        if (channel == null) {
            channel = mg.initialize(context, Looper.getMainLooper(), null)
        }

        channel?.let { ch ->
            runCatching {
                // discovering turns true only in onSuccess, so status reflects the system's answer
                // rather than the request.
                mg.discoverPeers(ch, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        discovering = true
                        lastError = null
                        emitStatus()
                    }

                    override fun onFailure(reason: Int) {
                        discovering = false
                        lastError = "Wi-Fi Direct discovery gagal (kode $reason)"
                        emitStatus()
                    }
                })
            }
        }

        if (!running) {
            running = true
            executor.execute {
                runCatching {
                    // Each accepted socket is passed to its own pool task so accept resumes at
                    // once; stop() closing this socket makes accept throw, which ends the loop
                    // inside runCatching.
                    serverSocket = ServerSocket(MESH_SOCKET_PORT)
                    while (running) {
                        val s = serverSocket ?: break
                        val socket = s.accept() ?: break
                        executor.execute { handleIncomingSocket(socket) }
                    }
                }
            }
        }
        emitStatus()
    }

    /**
     * Request a connection to a specific advertised peer device.
     */
    fun connectToPeer(device: WifiP2pDevice) {
        val ch = channel ?: return
        if (!hasRequiredPermissions()) return

        // On Android 10 and later with 5 GHz support the builder asks for a 5 GHz group with a
        // fixed network name; any builder exception, such as an unparsable MAC, falls back to a
        // plain config carrying only the address.
        val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && is5GHzSupported) {
            runCatching {
                WifiP2pConfig.Builder()
                    .setDeviceAddress(MacAddress.fromString(device.deviceAddress))
                    .setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_5GHZ)
                    .setNetworkName("DIRECT-ba-NexHop")
                    .build()
            }.getOrElse {
                WifiP2pConfig().apply { deviceAddress = device.deviceAddress }
            }
        } else {
            WifiP2pConfig().apply { deviceAddress = device.deviceAddress }
        }

        // Checked after building because either branch can carry a blank address from the device.
        if (config.deviceAddress.isNullOrBlank()) {
            lastError = "Alamat Wi-Fi Direct peer tidak valid"
            emitStatus()
            return
        }

        runCatching {
            val mg = manager ?: return@runCatching
            mg.connect(ch, config, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    // Fetch connection info and register the group owner address
                    runCatching {
                        // Performs the same group bookkeeping as the connection-changed broadcast,
                        // so a client registers without waiting for that broadcast.
                        mg.requestConnectionInfo(ch) { info ->
                            groupFormed = info.groupFormed
                            isGroupOwner = info.isGroupOwner
                            if (info.groupFormed && !info.isGroupOwner) {
                                info.groupOwnerAddress?.hostAddress?.let {
                                    peerAddresses += it
                                    sendRegistrationPing(it)
                                }
                            }
                            emitStatus()
                        }
                    }
                }

                override fun onFailure(reason: Int) {
                    // Retry with a plain config if the band-specific request fails
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The retry has no listener, so its outcome shows only through later
                        // broadcasts; lastError still reports the first attempt's reason code.
                        runCatching {
                            val fallbackConfig = WifiP2pConfig().apply { deviceAddress = device.deviceAddress }
                            mg.connect(ch, fallbackConfig, null)
                        }
                    }
                    lastError = "Wi-Fi Direct connect gagal (kode $reason)"
                    emitStatus()
                }
            })
        }.onFailure {
            lastError = "Wi-Fi Direct connect error: ${it.message}"
            emitStatus()
        }
    }

    // The owner's handleIncomingSocket records this sender's address on a zero length and reads
    // nothing more; connect times out after 2500 ms and failures are dropped silently.
    private fun sendRegistrationPing(host: String) {
        executor.execute {
            runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, MESH_SOCKET_PORT), 2500)
                    val out = DataOutputStream(socket.getOutputStream())
                    out.writeShort(0) // Zero length marks a registration ping
                    out.flush()
                }
            }
        }
    }

    // Returns how many hosts a send was queued for, not how many succeeded: with three peers it
    // returns 3 even if two later fail; 0 when there are no peers or the packet is too large.
    fun sendPacket(rawPacket: ByteArray): Int {
        if (peerAddresses.isEmpty()) return 0
        if (rawPacket.size > MeshPacketCodec.MAX_PACKET_BYTES) return 0
        // A snapshot, so removals by failing send tasks cannot disturb this iteration.
        val targets = peerAddresses.toList()

        targets.forEach { host ->
            executor.execute {
                runCatching {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(host, MESH_SOCKET_PORT), 2500)
                        val out = DataOutputStream(socket.getOutputStream())
                        // writeShort keeps only the low 16 bits and the reader uses
                        // readUnsignedShort, so lengths up to 65535 round-trip.
                        out.writeShort(rawPacket.size)
                        out.write(rawPacket)
                        out.flush()
                    }
                }.onFailure {
                    // A failed host stays out until a group event or an incoming connection from
                    // it adds it back.
                    peerAddresses.remove(host)
                    emitStatus()
                }
            }
        }
        return targets.size
    }

    // The sender's address is added before any read, so a ping or any frame makes it a send target
    // even if the payload is later rejected.
    private fun handleIncomingSocket(socket: Socket) {
        socket.use { s ->
            s.inetAddress?.hostAddress?.takeIf { it.isNotBlank() }?.let { addr ->
                if (peerAddresses.add(addr)) emitStatus()
            }

            runCatching {
                val input = DataInputStream(s.getInputStream())
                val size = input.readUnsignedShort()
                if (size == 0) return@runCatching // Registration ping, no payload
                // A length below the header size or above the maximum is dropped without reading
                // the body.
                if (size !in MeshPacketCodec.HEADER_BYTES..MeshPacketCodec.MAX_PACKET_BYTES) return@runCatching
                val packet = ByteArray(size)
                // Blocks until exactly size bytes arrive; a stream that ends early throws, which
                // runCatching absorbs, discarding the frame.
                input.readFully(packet)
                // Runs on a pool thread, not the main thread.
                onPacketReceived(packet)
            }
        }
    }

    fun stop() {
        running = false
        discovering = false
        groupFormed = false
        isGroupOwner = false
        peerAddresses.clear()
        discoveredPeers.clear()

        // Closing the listener unblocks the pending accept so the loop can see running as false.
        runCatching { serverSocket?.close() }
        serverSocket = null

        runCatching {
            channel?.let { manager?.stopPeerDiscovery(it, null) }
        }

        if (receiverRegistered) {
            // receiverRegistered is cleared even if unregistering throws, so a later start()
            // registers afresh.
            runCatching { context.unregisterReceiver(p2pReceiver) }
            receiverRegistered = false
        }
        emitStatus()
    }
}
