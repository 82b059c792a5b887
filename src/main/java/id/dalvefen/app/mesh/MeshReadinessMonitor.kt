/*
 * Reads the mesh readiness of the device into a StateFlow: permissions (the same lists the BLE and
 * Wi-Fi Direct transports check), Bluetooth on, location service on. start() also listens for the
 * Bluetooth and location-provider broadcasts; refresh() re-reads on demand, for example right
 * after the user answers a permission dialog.
 */
package id.dalvefen.app.mesh

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds one state flow that any number of collectors can observe; the first start() call arms the
 * broadcast receiver, and refresh() always replaces the whole state object, never single fields.
 */
class MeshReadinessMonitor(context: Context) {
    /**
     * The application context outlives any activity, so the receiver registration and
     * system-service lookups are not tied to the screen that built the monitor.
     */
    private val appContext = context.applicationContext
    /**
     * Stays all-false, as the data class defaults, until the first refresh() runs.
     */
    private val _state = MutableStateFlow(MeshReadinessState())
    val state: StateFlow<MeshReadinessState> = _state.asStateFlow()

    private var started = false

    private val receiver = object : BroadcastReceiver() {
        // Both actions are handled the same way: the intent's extras are ignored and every field
        // is re-read.
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    /**
     * Synchronized so that two concurrent start() calls cannot both pass the started check and
     * register the receiver twice.
     */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        // A registration failure is swallowed; started is already true, so later start() calls
        // won't retry, and the state then changes only through explicit refresh() calls.
        runCatching {
            ContextCompat.registerReceiver(appContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        // Reading after registering means a radio or provider change that happens right afterwards
        // is still caught by the receiver.
        refresh()
    }

    fun refresh() {
        // Example: below API 31 only the Wi-Fi term can matter, and it is true there; on API 31–32
        // the three Bluetooth permissions are needed; from API 33 NEARBY_WIFI_DEVICES is needed as
        // well.
        val nearbyGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            (granted(Manifest.permission.BLUETOOTH_SCAN) &&
                granted(Manifest.permission.BLUETOOTH_ADVERTISE) &&
                granted(Manifest.permission.BLUETOOTH_CONNECT))) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.NEARBY_WIFI_DEVICES))
        val locationGranted =
            granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Below API 29 there is no separate background permission to request, so this counts as
        // granted.
        val backgroundGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // A missing BluetoothManager, a null adapter or a thrown exception all read as off.
        val bluetoothOn = runCatching {
            (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.isEnabled == true
        }.getOrDefault(false)
        val locationOn = runCatching {
            (appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
                ?.let { LocationManagerCompat.isLocationEnabled(it) } == true
        }.getOrDefault(false)
        _state.value = MeshReadinessState(
            bluetoothPermissionGranted = nearbyGranted,
            locationPermissionGranted = locationGranted,
            locationServiceEnabled = locationOn,
            bluetoothEnabled = bluetoothOn,
            backgroundLocationGranted = backgroundGranted,
            permissionsGranted = nearbyGranted && locationGranted,
        )
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED
}
