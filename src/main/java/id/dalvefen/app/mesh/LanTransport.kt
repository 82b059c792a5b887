/*
 * Discovers peers on the local network with UDP broadcast beacons and delivers length-prefixed
 * packets to them over short TCP connections. start() acquires a Wi-Fi multicast lock and starts a
 * TCP accept loop on LAN_SOCKET_PORT on pool threads. It also starts a beacon sender and a
 * receiver on DISCOVERY_PORT. All these threads share the peers map of IP to last-seen time, which
 * beacons, incoming connections and failed sends keep updated. stop() clears running and closes
 * the sockets, which ends the blocking loops.
 */
package id.dalvefen.app.mesh

import android.content.Context
import android.net.wifi.WifiManager
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class LanTransport(
    private val context: Context,
    private val selfIdProvider: () -> String,
    private val onStatusChanged: (LanTransportStatus) -> Unit = {},
    private val onPacketReceived: (ByteArray) -> Unit,
) {
    private val executor = Executors.newCachedThreadPool()
    private val running = AtomicBoolean(false)
    // Keyed by sender IP, valued by the last time a beacon or connection was seen from it; entries
    // older than PEER_TTL_MS are dropped lazily by pruneStalePeers.
    private val peers = ConcurrentHashMap<String, Long>()
    private var serverSocket: ServerSocket? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var discoverSocket: DatagramSocket? = null
    private var lastError: String? = null

    val status: LanTransportStatus get() {
        pruneStalePeers()
        val localIp = currentLocalIp()
        return LanTransportStatus(
            wifiConnected = localIp.isNotBlank(),
            localIp = localIp,
            listening = serverSocket?.isBound == true,
            discovering = running.get(),
            discoveredPeerCount = peers.size,
            lastError = lastError,
        )
    }

    @Synchronized
    fun start() {
        // Repeated calls do nothing until stop() clears the flag.
        if (running.get()) return
        running.set(true)
        lastError = null
        acquireMulticastLock()
        startTcpServer()
        startDiscovery()
        emitStatus()
    }

    private fun acquireMulticastLock() {
        runCatching {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return
            multicastLock = wifiManager.createMulticastLock("dalvefen_lan_discovery").apply {
                // Not reference counted, so the single release() in stop() frees the lock however
                // often it was acquired.
                setReferenceCounted(false)
                acquire()
            }
        }
    }

    private fun startTcpServer() {
        executor.execute {
            runCatching {
                val server = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(bindAddress(), LAN_SOCKET_PORT))
                }
                serverSocket = server
                emitStatus()
                while (running.get()) {
                    // When stop() closes the server socket, accept() throws; getOrNull turns that
                    // into null, which breaks the loop.
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    // Each connection runs on its own pool thread, so a slow sender cannot block
                    // further accepts.
                    executor.execute { handleIncomingSocket(client) }
                }
            }.onFailure { error ->
                lastError = "LAN server gagal: ${error.message}"
                emitStatus()
            }
        }
    }

    private fun startDiscovery() {
        executor.execute {
            runCatching {
                // Created unbound so reuseAddress and broadcast can be set before bind.
                val socket = DatagramSocket(null).apply {
                    reuseAddress = true
                    broadcast = true
                    bind(InetSocketAddress(bindAddress(), DISCOVERY_PORT))
                }
                discoverSocket = socket
                emitStatus()
                // Receiving runs on a separate thread while this thread stays in beaconLoop until
                // running is cleared.
                executor.execute { receiveLoop(socket) }
                beaconLoop(socket)
            }.onFailure { error ->
                lastError = "LAN discovery gagal: ${error.message}"
                emitStatus()
            }
        }
    }

    private fun receiveLoop(socket: DatagramSocket) {
        val buffer = ByteArray(MAX_BEACON_BYTES)
        while (running.get()) {
            // The buffer is shared, but packet.length limits decoding to the current datagram;
            // anything beyond MAX_BEACON_BYTES is cut off.
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: Exception) {
                return
            }
            val sender = packet.address?.hostAddress ?: continue
            handleBeacon(String(packet.data, 0, packet.length, Charsets.UTF_8), sender)
        }
    }

    private fun handleBeacon(message: String, senderIp: String) {
        val parts = message.split("|")
        // Beacons look like "BANUALAN1|id|port"; the port field is not used on receipt.
        if (parts.size < 2 || parts[0] != BEACON_PREFIX) return
        val remoteUser = parts[1].trim()
        // Broadcasts also reach this device, so a beacon carrying our own id (case-insensitive) is
        // ignored.
        if (remoteUser.isBlank() || remoteUser.equals(selfIdProvider().trim(), ignoreCase = true)) return
        if (senderIp.isBlank()) return
        // put returns null only for a new IP, so status is emitted once per new peer; known peers
        // only get their timestamp refreshed.
        if (peers.put(senderIp, System.currentTimeMillis()) == null) {
            emitStatus()
        }
    }

    private fun beaconLoop(socket: DatagramSocket) {
        while (running.get()) {
            broadcastBeacon(socket)
            runCatching { Thread.sleep(BEACON_INTERVAL_MS) }
        }
    }

    private fun broadcastBeacon(socket: DatagramSocket) {
        val localIp = currentLocalIp()
        if (localIp.isBlank()) return
        // Removing "|" keeps the id from adding extra fields to the beacon.
        val self = selfIdProvider().trim().replace("|", "")
        if (self.isBlank()) return
        val beacon = "$BEACON_PREFIX|$self|$LAN_SOCKET_PORT".toByteArray(Charsets.UTF_8)
        broadcastAddresses().forEach { address ->
            runCatching {
                socket.send(DatagramPacket(beacon, beacon.size, address, DISCOVERY_PORT))
            }
        }
    }

    fun sendPacket(rawPacket: ByteArray): Int {
        // Returns how many peers a send was queued for, not how many deliveries succeeded; packets
        // over 1024 bytes are refused with 0.
        if (rawPacket.size > MeshPacketCodec.MAX_PACKET_BYTES) return 0
        pruneStalePeers()
        val targets = peers.keys.toList()
        if (targets.isEmpty()) return 0
        targets.forEach { ip ->
            executor.execute {
                runCatching {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(ip, LAN_SOCKET_PORT), 2500)
                        // Frame: unsigned short length followed by the packet bytes.
                        DataOutputStream(socket.getOutputStream()).also { output ->
                            output.writeShort(rawPacket.size)
                            output.write(rawPacket)
                            output.flush()
                        }
                    }
                }.onFailure {
                    // Any connect or write failure drops the peer until its next beacon adds it
                    // back.
                    peers.remove(ip)
                    emitStatus()
                }
            }
        }
        return targets.size
    }

    private fun handleIncomingSocket(socket: Socket) {
        socket.use { client ->
            client.inetAddress?.hostAddress?.takeIf { it.isNotBlank() && it != currentLocalIp() }?.let { ip ->
                if (peers.put(ip, System.currentTimeMillis()) == null) emitStatus()
            }
            runCatching {
                val input = DataInputStream(client.getInputStream())
                val length = input.readUnsignedShort()
                // Only lengths 43 through 1024 are read; for example, 42 or 2000 closes the
                // connection without reading or delivering a payload.
                if (length !in MeshPacketCodec.HEADER_BYTES..MeshPacketCodec.MAX_PACKET_BYTES) return@runCatching
                val payload = ByteArray(length)
                // readFully throws on a short stream, which runCatching swallows, so partial
                // payloads are never delivered.
                input.readFully(payload)
                onPacketReceived(payload)
            }
        }
    }

    private fun pruneStalePeers() {
        val cutoff = System.currentTimeMillis() - PEER_TTL_MS
        // With now = 100000, cutoff is 88000, so a peer last seen at 87999 is removed. The
        // emitStatus here re-enters this method through getStatus, but finds nothing left to
        // remove, so it stops.
        if (peers.entries.removeIf { it.value < cutoff }) emitStatus()
    }

    // Returns the first site-local IPv4 address on a LAN-type interface, or "" when there is none
    // or lookup fails; getStatus treats blank as no LAN.
    private fun currentLocalIp(): String = if (loopbackOnly) LOOPBACK_IP else runCatching {
        networkInterfaces()
            .filter { isLanInterface(it) }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress
            .orEmpty()
    }.getOrDefault("")

    private fun broadcastAddresses(): List<InetAddress> {
        if (loopbackOnly) return listOf(InetAddress.getByName(LOOPBACK_IP))
        // The linked set removes duplicate broadcast addresses shared by interfaces and keeps them
        // in interface order.
        val result = linkedSetOf<InetAddress>()
        runCatching {
            networkInterfaces()
                .filter { isLanInterface(it) }
                .forEach { nif ->
                    nif.interfaceAddresses.forEach { interfaceAddress ->
                        interfaceAddress.broadcast?.let { broadcast ->
                            if (broadcast is Inet4Address) result += broadcast
                        }
                    }
                }
        }
        // If no subnet broadcast address is found, the limited broadcast address is used instead.
        if (result.isEmpty()) {
            runCatching { result += InetAddress.getByName("255.255.255.255") }
        }
        return result.toList()
    }

    // The wildcard address normally; only this machine's loopback under the loopback setting.
    private fun bindAddress(): InetAddress? = if (loopbackOnly) InetAddress.getByName(LOOPBACK_IP) else null

    private fun networkInterfaces(): List<NetworkInterface> =
        NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }.orEmpty()

    // Counts as LAN only up, non-loopback interfaces whose names start with wlan, swlan, ap, eth
    // or p2p.
    private fun isLanInterface(nif: NetworkInterface): Boolean {
        if (!nif.isUp || nif.isLoopback) return false
        val name = nif.name.lowercase(Locale.ROOT)
        return name.startsWith("wlan") ||
            name.startsWith("swlan") ||
            name.startsWith("ap") ||
            name.startsWith("eth") ||
            name.startsWith("p2p")
    }

    @Synchronized
    fun stop() {
        // getAndSet makes a second stop() return early, and @Synchronized orders it against
        // start().
        if (!running.getAndSet(false)) return
        // Closing the sockets unblocks receive() and accept(), so the loops on pool threads end.
        runCatching { discoverSocket?.close() }
        discoverSocket = null
        runCatching { serverSocket?.close() }
        serverSocket = null
        runCatching { multicastLock?.release() }
        multicastLock = null
        peers.clear()
        lastError = null
        emitStatus()
    }

    private fun emitStatus() {
        // Runs on whichever thread triggered the change, often a pool thread, so the callback must
        // handle being called off the main thread.
        onStatusChanged(status)
    }

    companion object {
        const val DISCOVERY_PORT = 8990
        const val LAN_SOCKET_PORT = 8989
        private const val BEACON_PREFIX = "BANUALAN1"
        private const val BEACON_INTERVAL_MS = 2_000L
        private const val PEER_TTL_MS = 12_000L
        private const val MAX_BEACON_BYTES = 512

        /**
         * The LAN setting: with the system property dalvefen.lan.loopback=true, beacons, sends and
         * listening stay on this machine (127.0.0.1), as every run and test here needs; unset (as
         * on a phone) the transport uses the Wi-Fi/Ethernet network.
         */
        const val LOOPBACK_PROPERTY = "dalvefen.lan.loopback"
        private const val LOOPBACK_IP = "127.0.0.1"
        val loopbackOnly: Boolean get() = System.getProperty(LOOPBACK_PROPERTY) == "true"
    }
}
