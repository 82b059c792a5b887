/*
 * Bottom sheet around MeshReadinessSheetContent: it owns the Bluetooth-enable launcher and
 * re-reads mesh readiness whenever the activity resumes, e.g. after the user comes back from the
 * system settings or the Bluetooth dialog.
 */
package id.dalvefen.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Shown by the root while its readiness-sheet flag is set; [onDismiss] clears that flag. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeshReadinessSheet(
    vm: DalveFenViewModel,
    onDismiss: () -> Unit,
    onRequestMeshPermissions: () -> Unit,
    onRequestLocationPermission: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onRequestBackgroundLocationPermission: () -> Unit,
) {
    val readiness = vm.meshReadiness.collectAsState()
    val diagnostics = vm.meshDiagnostics.collectAsState()
    // The activity result is ignored. Whether or not the user turned Bluetooth on, readiness is
    // refreshed, and the view model may start the mesh. A plain resume only refreshes readiness.
    val bluetoothEnableLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vm.refreshMeshReadinessAndMaybeStart()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner tears down the old registration
    // and registers again.
    DisposableEffect(lifecycleOwner) {
        // Registering with a lifecycle that is already resumed replays the events up to the
        // current state. Opening the sheet therefore refreshes readiness at once, and every later
        // resume refreshes it again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refreshMeshReadiness()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end with a DisposableEffectResult. This call supplies that
        // result, built from the owner and the observer.
        MeshReadinessSheetDisposable(lifecycleOwner, observer)
    }
    // Swiping the sheet away or tapping outside it calls onDismiss, which clears the root's flag
    // and removes the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The column scrolls, so readiness content taller than the sheet can still be reached.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Kesiapan Mesh", color = BanuaColors.PrimaryDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            MeshReadinessSheetContent(
                state = readiness.value,
                onRequestMeshPermissions = onRequestMeshPermissions,
                onRequestLocationPermission = onRequestLocationPermission,
                onOpenLocationSettings = onOpenLocationSettings,
                bluetoothEnableLauncher = bluetoothEnableLauncher,
                onRequestBackgroundLocationPermission = onRequestBackgroundLocationPermission,
                diagnostics = diagnostics.value
            )
            // The user's way to switch the running mesh service off; the card above then shows it inactive.
            if (diagnostics.value.serviceRunning) {
                OutlinedButton(onClick = vm::stopMeshService, modifier = Modifier.fillMaxWidth()) { Text("Matikan Layanan Mesh") }
            }
        }
    }
}
