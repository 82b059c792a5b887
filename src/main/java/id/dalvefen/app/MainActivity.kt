/*
 * Hosts the Compose UI and connects Android system services to the shared view model: permission
 * dialogs, location settings, biometric unlock and notification deep links. The view model exists
 * only after the first composition, so it is cached in vmRef. Every callback and lifecycle hook
 * goes through that nullable reference and does nothing until composition has run. A chat id that
 * arrives by intent waits in pendingChatId until the view model exists, then is handed over once.
 * Lifecycle hooks set the app's foreground flag and start or stop continuous GPS and mesh
 * readiness checks.
 */
package id.dalvefen.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.material3.MaterialTheme
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import id.dalvefen.app.ui.DalveFenRoot
import id.dalvefen.app.ui.DalveFenViewModel

class MainActivity : FragmentActivity() {

    /**
     * Chat id from a notification intent that arrived before the view model existed; composition
     * consumes it and clears it.
     */
    private var pendingChatId: String? = null
    /**
     * Assigned during composition and null before the first frame, so every use goes through a
     * safe call.
     */
    private var vmRef: DalveFenViewModel? = null

    /**
     * Registered in a property initializer because result launchers must be registered before the
     * activity is started.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            vmRef?.onPermissionsResult()
            // Either grant is enough to start GPS. For example, a user who picks approximate
            // location grants only COARSE, which still passes. A key missing from the map compares
            // as not true.
            if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            ) {
                vmRef?.refreshAndStartGps()
                val app = application as DalveFenApp
                // Permission alone gives no fixes while the device location switch is off, so the
                // system settings screen is opened; runCatching drops any failure to launch it.
                if (!app.locationHelper.isSystemLocationEnabled()) {
                    runCatching {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                }
            }
        }

    /** Background location (Android 10+). */
    private val backgroundLocationLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Runs whether or not background access was granted, so the view model re-reads the
            // current state either way.
            vmRef?.onPermissionsResult()
            vmRef?.refreshAndStartGps()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Covers a cold start from a notification; onNewIntent handles arrivals while the activity
        // already exists.
        pendingChatId = intent?.getStringExtra(IncomingMessageNotifier.EXTRA_CHAT_ID)
        setContent {
            MaterialTheme {
                val vm: DalveFenViewModel = viewModel()
                vmRef = vm
                // This block runs again on every recomposition, so clearing pendingChatId stops
                // the same chat from being reopened each time.
                pendingChatId?.let {
                    vm.openChatFromNotification(it)
                    pendingChatId = null
                }
                DalveFenRoot(
                    vm = vm,
                    onRequestPermissions = { requestLocationPermission() },
                    onRequestMeshPermissions = { requestMeshPermissions() },
                    onRequestBackgroundLocation = { requestLocationPermission() },
                    onOpenLocationSettings = { openLocationSettings() },
                    onRequestBackgroundLocationPermission = { requestBackgroundLocationPermission() },
                    biometricAvailable = isBiometricAvailable(),
                    onRequestBiometricUnlock = { showBiometricPrompt() },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest extras.
        setIntent(intent)
        val chatId = intent.getStringExtra(IncomingMessageNotifier.EXTRA_CHAT_ID)
        if (chatId != null) {
            // Before composition the id is parked in pendingChatId, and the composition block in
            // onCreate delivers it.
            if (vmRef != null) {
                vmRef?.openChatFromNotification(chatId)
            } else {
                pendingChatId = chatId
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (application as DalveFenApp).isAppInForeground = true
        vmRef?.refreshAndStartGps()
        vmRef?.refreshMeshReadinessAndMaybeStart()
    }

    override fun onPause() {
        vmRef?.onActivityPaused()
        super.onPause()
    }

    override fun onStop() {
        (application as DalveFenApp).isAppInForeground = false
        // Continuous GPS runs only while visible, and onStart restarts it.
        vmRef?.stopContinuousGps()
        super.onStop()
    }

    private fun isBiometricAvailable(): Boolean {
        // Strong or weak biometrics both count, matching what the prompt allows. Any other status,
        // such as no enrolled biometric, reads as unavailable.
        return BiometricManager.from(this)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun showBiometricPrompt() {
        // Checked again because the value passed to DalveFenRoot was computed once at
        // composition.
        if (!isBiometricAvailable()) return
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // Only success is handled, so errors, failures and the negative button never
                    // reach the view model.
                    vmRef?.unlockWithBiometric()
                }
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Buka NexHop Chat")
            .setSubtitle("Sentuh sensor sidik jari")
            .setNegativeButtonText("Gunakan PIN")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.BIOMETRIC_WEAK,
            )
            .build()
        // Any exception thrown while showing the prompt is discarded.
        runCatching { prompt.authenticate(info) }
    }

    private fun requestMeshPermissions() {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Bluetooth scan, advertise and connect are runtime permissions only from Android 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms += Manifest.permission.BLUETOOTH_SCAN
            perms += Manifest.permission.BLUETOOTH_ADVERTISE
            perms += Manifest.permission.BLUETOOTH_CONNECT
        }
        // Nearby Wi-Fi and notification permissions are runtime permissions only from Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms += Manifest.permission.NEARBY_WIFI_DEVICES
            perms += Manifest.permission.POST_NOTIFICATIONS
        }
        // Shares the launcher with the plain location request, so its callback also starts GPS
        // when location is granted here.
        permissionLauncher.launch(perms.toTypedArray())
    }

    private fun requestLocationPermission() {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }

    private fun openLocationSettings() {
        runCatching {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    private fun requestBackgroundLocationPermission() {
        // Background location is a separate permission from Android 10; on older versions this
        // call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Recorded before the dialog appears, whatever the user then chooses.
            vmRef?.markBackgroundLocationRequested()
            backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }
}
