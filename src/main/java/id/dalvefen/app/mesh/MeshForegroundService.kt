/*
 * Runs the mesh networking as an Android foreground service that owns three transports (BLE, Wi-Fi
 * Direct and LAN) and connects them to the application object. onCreate builds the transports,
 * sends every received packet to the mesh engine in its own coroutine, and registers send
 * callbacks with the application. onStartCommand promotes the service to the foreground, then
 * starts or stops the work according to the intent action. While running, one pump coroutine
 * restarts idle transports, drains the mesh queue and uploads flagged queue rows through the relay
 * when online. Diagnostics are pushed to the application at each start, refresh, stop and destroy.
 */
package id.dalvefen.app.mesh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import id.dalvefen.app.DalveFenApp
import id.dalvefen.app.crypto.CryptoManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MeshForegroundService : Service() {

    /**
     * A SupervisorJob keeps one failing child, such as a packet handler, from cancelling the pump
     * loop or its siblings. The IO dispatcher suits the database and network calls made inside.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single pump loop. startMeshLoops checks it so repeated start or refresh commands
     * never launch a second loop.
     */
    private var pumpJob: Job? = null

    /**
     * Assigned only in onCreate. onDestroy guards its reads with isInitialized.
     */
    private lateinit var bleTransport: BleMeshTransport
    private lateinit var wifiTransport: WifiDirectTransport
    private lateinit var lanTransport: LanTransport

    companion object {
        const val ACTION_START      = "id.dalvefen.ACTION_START_MESH"
        const val ACTION_STOP       = "id.dalvefen.ACTION_STOP_MESH"
        const val ACTION_REFRESH_MESH = "id.dalvefen.ACTION_REFRESH_MESH"
        private const val CHANNEL_ID = "dalvefen_mesh_fg"
        private const val NOTIF_ID   = 4101
    }

    override fun onCreate() {
        super.onCreate()
        val app = application as DalveFenApp

        bleTransport = BleMeshTransport(
            context = this,
            onStatusChanged = { st ->
                app.updateMeshDiagnostics(ble = st)
            },
            onPacketReceived = { raw ->
                serviceScope.launch {
                    app.meshEngine.handleIncomingMeshBytes(raw)
                }
            }
        )

        wifiTransport = WifiDirectTransport(
            context = this,
            onStatusChanged = { st -> app.updateMeshDiagnostics(wifiDirect = st) },
            onPacketReceived = { raw ->
                serviceScope.launch {
                    app.meshEngine.handleIncomingMeshBytes(raw)
                }
            }
        )

        // The peer id is read from identity prefs on each call rather than captured once.
        lanTransport = LanTransport(
            context = this,
            selfIdProvider = { app.identityPrefs.getOrCreateIdentity().userId },
            onStatusChanged = { st -> app.updateMeshDiagnostics(lan = st) },
            onPacketReceived = { raw ->
                serviceScope.launch {
                    app.meshEngine.handleIncomingMeshBytes(raw)
                }
            }
        )

        // The application keeps these lambdas until onDestroy. They close over the transport fields,
        // so any later send goes through the transports built here.
        app.attachMeshTransmitters(
            ble = { raw -> bleTransport.broadcastPacket(raw) },
            wifi = { raw -> wifiTransport.sendPacket(raw) },
            lan  = { raw -> lanTransport.sendPacket(raw) }
        )

        // Initialize statuses in diagnostics
        app.updateMeshDiagnostics(
            serviceRunning = true,
            ble   = bleTransport.status,
            wifiDirect = wifiTransport.status,
            lan   = lanTransport.status
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as DalveFenApp
        // Counts as online only when connected and manual crowd mode is off. This flag only picks
        // the notification text.
        val isOnline = app.connectivityObserver.checkCurrentlyOnline() && !app.identityPrefs.manualCrowdMode

        val notifText = if (isOnline) {
            "Mode Hybrid Aktif (Online Relay + Radar Mesh & LAN Siaga)"
        } else {
            "Mode Mesh Aktif (BLE 2.4GHz, Wi-Fi ${wifiTransport.activeBandLabel} & LAN)"
        }

        // Runs for every command, including ACTION_STOP, so the service is always in the
        // foreground before any branch runs.
        startForeground(NOTIF_ID, buildNotification(notifText))

        // A null intent, as on a sticky restart, or an unknown action falls through to the default
        // start below.
        when (intent?.action) {
            ACTION_STOP -> {
                stopMeshLoops()
                app.updateMeshDiagnostics(
                    serviceRunning = false,
                    ble   = bleTransport.status,
                    wifiDirect = wifiTransport.status,
                    lan   = lanTransport.status
                )
                // Removes the notification before stopping. START_NOT_STICKY keeps the system from
                // recreating the service.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_REFRESH_MESH -> {
                startMeshLoops()
                app.updateMeshDiagnostics(
                    serviceRunning = true,
                    ble   = bleTransport.status,
                    wifiDirect = wifiTransport.status,
                    lan   = lanTransport.status
                )
                return START_STICKY
            }
        }

        startMeshLoops()
        return START_STICKY
    }

    private fun startMeshLoops() {
        // The transports are started before the pump check, so a refresh calls start on all three
        // again even while the loop is already running.
        bleTransport.start()
        wifiTransport.start()
        lanTransport.start()

        if (pumpJob?.isActive == true) return

        val app = application as DalveFenApp
        pumpJob = serviceScope.launch {
            // Tick 0 sweeps at once. Ticks 6, 12 and so on follow, which is about every 4.5 s of
            // 750 ms delays plus the work time.
            var sweeperTick = 0
            while (isActive) {
                // An exception in one iteration drops only the rest of that iteration. The loop
                // still waits and tries again.
                runCatching {
                    // Every 6th tick, restart any transport that has gone idle
                    if (sweeperTick % 6 == 0) {
                        val ble = bleTransport.status
                        // BLE is restarted only when it is enabled and permitted, and only if
                        // either advertising or scanning has stopped.
                        if (ble.bluetoothEnabled && ble.permissionsGranted) {
                            if (!ble.advertisingActive || !ble.scanningActive) {
                                bleTransport.start()
                            }
                        }
                        val w = wifiTransport.status
                        if (w.wifiEnabled && w.permissionsGranted && !w.discovering) {
                            wifiTransport.start()
                        }
                        val lanSt = lanTransport.status
                        // LAN has no enablement or permission check. It is restarted whenever it
                        // is not discovering.
                        if (!lanSt.discovering) {
                            lanTransport.start()
                        }
                    }
                    sweeperTick++

                    app.meshEngine.pumpMeshQueue()

                    if (app.connectivityObserver.checkCurrentlyOnline()) {
                        // Rows are uploaded one at a time. Only successful uploads are marked, so
                        // failed rows are polled again on a later tick.
                        val flaggedRows = app.db.meshQueueDao().pollPendingGatewayUpload()
                        val myIdentity = app.identityPrefs.getOrCreateIdentity()

                        for (row in flaggedRows) {
                            val rawBytes = CryptoManager.decodeBase64(row.rawPacketB64)
                            if (app.relayClient.uploadGatewayMeshPacket(rawBytes, myIdentity.userId)) {
                                app.db.meshQueueDao().markUploadedViaGateway(row.msgIdHex)
                            }
                        }
                    }
                }
                // The delay sits outside runCatching. Cancelling pumpJob ends the loop here or at
                // the isActive check.
                delay(750L)
            }
        }
    }

    private fun stopMeshLoops() {
        pumpJob?.cancel()
        // Clearing the field lets the next startMeshLoops launch a fresh pump.
        pumpJob = null
        bleTransport.stop()
        wifiTransport.stop()
        lanTransport.stop()
    }

    private fun buildNotification(content: String): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every build. Creating a channel with an existing ID does not add a duplicate.
        // Low importance posts the notification without sound.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "NexHop Chat Mesh & Gateway",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("NexHop Chat Siaga Darurat")
            .setContentText(content)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(content: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(content))
    }

    override fun onDestroy() {
        stopMeshLoops()
        
        // The safe cast skips the diagnostics update if the application is not the expected type.
        val app = application as? DalveFenApp
        if (app != null) {
            // Transport status is only read when the transport has been initialized
            val bleSt = if (::bleTransport.isInitialized) bleTransport.status else null
            val wifiSt = if (::wifiTransport.isInitialized) wifiTransport.status else null
            val lanSt = if (::lanTransport.isInitialized) lanTransport.status else null
            
            app.updateMeshDiagnostics(
                serviceRunning = false,
                ble = bleSt,
                wifiDirect = wifiSt,
                lan = lanSt
            )
            app.attachMeshTransmitters({ 0 }, { 0 }, { 0 })
        }
        
        // Cancelled after the loops stop, which also ends any packet handlers still running.
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Binding is not supported. The service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
