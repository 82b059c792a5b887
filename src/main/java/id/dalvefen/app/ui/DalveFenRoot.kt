/*
 * The screen root. While the app is locked it shows only the lock screen. Otherwise it is a
 * Scaffold with the top bar and the bottom navigation, the content of the selected BanuaTab and
 * the snackbar host under it. It collects the view-model flows that the chrome and the effects
 * read, runs the effects of the helper files (status banner, open-chat event, foreground chat,
 * offline escalation, mesh readiness) and hosts the mesh readiness sheet and the first-start
 * prompts (mesh permissions, background location). The top bar and the navigation bar are hidden
 * while a chat is open on the chat tab, which then draws its own header.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DalveFenRoot(
    vm: DalveFenViewModel,
    onRequestPermissions: () -> Unit,
    onRequestMeshPermissions: () -> Unit,
    onRequestBackgroundLocation: () -> Unit,
    onOpenLocationSettings: () -> Unit,
    onRequestBackgroundLocationPermission: () -> Unit,
    biometricAvailable: Boolean,
    onRequestBiometricUnlock: () -> Unit,
) {
    val appLockMode = vm.appLockMode.collectAsState()
    val isCrowdMode = vm.isCrowdMode.collectAsState()
    val manualCrowdMode = vm.manualCrowdMode.collectAsState()
    val isOnline = vm.isOnline.collectAsState()
    val relayReachable = vm.relayReachable.collectAsState()
    val selectedChatId = vm.selectedChatId.collectAsState()
    val openChatEvent = vm.openChatEvent.collectAsState()
    val statusBanner = vm.statusBanner.collectAsState()
    val meshReadiness = vm.meshReadiness.collectAsState()
    val meshDiagnostics = vm.meshDiagnostics.collectAsState()
    val pendingGateway = vm.pendingGatewayCount.collectAsState()
    val outboxPending = vm.outboxPendingCount.collectAsState()
    val contacts = vm.contacts.collectAsState()

    // Held above the lock gate, so the open tab survives a lock and unlock.
    val currentTab = remember { mutableStateOf(BanuaTab.CHAT) }
    val snackbarHostState = remember { SnackbarHostState() }
    val showReadinessSheet = remember { mutableStateOf(false) }
    val escalationReason = remember { mutableStateOf<MeshEscalationReason?>(null) }
    val offlineEpisodeHandled = remember { mutableStateOf(false) }
    // First-start prompts above the content, one at a time: the mesh permissions, then background location.
    val showMeshOnboarding = remember { mutableStateOf(!vm.getMeshOnboardingSeen() && !vm.getMeshOnboardingDismissed()) }
    val showBackgroundLocationPrompt = remember {
        mutableStateOf(!vm.getBackgroundLocationRequested() && !vm.getBackgroundLocationPromptDismissed())
    }

    if (appLockMode.value == AppLockMode.LOCKED) {
        AppLockScreen(vm, biometricAvailable, onRequestBiometricUnlock)
        return
    }
    val decoyMode = appLockMode.value == AppLockMode.DECOY

    LaunchedEffect(statusBanner.value) { showStatusBanner(statusBanner, snackbarHostState, vm) }
    LaunchedEffect(openChatEvent.value) { clearOpenChatTab(vm, openChatEvent, currentTab) }
    LaunchedEffect(currentTab.value, selectedChatId.value) { updateForegroundChat(vm, currentTab, selectedChatId) }
    LaunchedEffect(isCrowdMode.value, manualCrowdMode.value) {
        handleOfflineEscalation(vm, isCrowdMode, manualCrowdMode, escalationReason, offlineEpisodeHandled, selectedChatId, currentTab, isOnline)
    }
    LaunchedEffect(meshReadiness.value) { refreshMeshReadiness(vm, meshReadiness) }
    // A background-location prompt put off earlier is followed up once by a reminder notification.
    LaunchedEffect(Unit) { if (vm.getBackgroundLocationPromptDismissed()) vm.maybeShowBackgroundLocationReminder() }

    val inActiveChatRoom = currentTab.value == BanuaTab.CHAT && selectedChatId.value != null
    // Crowd mode wins over the connection state, because then the mesh carries the messages.
    val (statusColor, statusLabel, statusDetail) = when {
        isCrowdMode.value -> Triple(BanuaColors.CrowdAmber, "Mode Kerumunan", if (manualCrowdMode.value) "Mesh offline (manual)" else "Mesh offline")
        isOnline.value && relayReachable.value -> Triple(Color(0xFF69F0AE), "Online", "Relay E2EE terhubung")
        isOnline.value -> Triple(BanuaColors.CrowdAmber, "Relay tak terjangkau", "Mesh + antrean kirim ulang")
        else -> Triple(Color(0xFFFF5252), "Offline", "Tidak ada internet")
    }

    Scaffold(
        topBar = {
            DalveFenTopBar(
                inActiveChatRoom, isCrowdMode, statusColor, statusLabel, statusDetail, pendingGateway, outboxPending,
                vm, meshReadiness, meshDiagnostics, showReadinessSheet, manualCrowdMode
            )
        },
        bottomBar = { DalveFenNavigationBar(inActiveChatRoom, currentTab) },
    ) { padding ->
        // The banner takes its own row under the tab content, so it never covers the open chat's
        // input or the emergency button.
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Like the top bar, the prompts step aside while a chat is open.
            if (!inActiveChatRoom) when {
                showMeshOnboarding.value && !meshReadiness.value.permissionsGranted -> RootNotice(
                    "Izinkan Bluetooth, Wi-Fi sekitar dan lokasi agar pesan tetap terkirim lewat Mesh saat internet putus.",
                    BanuaColors.PrimarySoft, "Izinkan", {
                        vm.markMeshOnboardingSeen()
                        showMeshOnboarding.value = false
                        onRequestMeshPermissions()
                    }, "Nanti", {
                        vm.deferMeshOnboarding()
                        showMeshOnboarding.value = false
                    }
                )
                showBackgroundLocationPrompt.value && !meshReadiness.value.backgroundLocationGranted -> RootNotice(
                    "Izinkan lokasi latar belakang agar sinyal darurat otomatis tetap mengirim titik GPS terakhir saat baterai kritis.",
                    BanuaColors.PrimarySoft, "Izinkan", {
                        showBackgroundLocationPrompt.value = false
                        // Android grants background location only after the foreground location permission.
                        if (meshReadiness.value.locationPermissionGranted) onRequestBackgroundLocationPermission() else onRequestBackgroundLocation()
                    }, "Nanti", {
                        vm.dismissBackgroundLocationPrompt()
                        showBackgroundLocationPrompt.value = false
                    }
                )
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (currentTab.value) {
                    BanuaTab.CHAT -> ChatTabContent(
                        vm = vm,
                        decoyMode = decoyMode,
                        isCrowdMode = isCrowdMode.value,
                        onRequestPermissions = onRequestPermissions,
                        onOpenEmergency = { currentTab.value = BanuaTab.EMERGENCY },
                        onOpenCompass = { lat, lon, label ->
                            vm.focusCompassOnLocation(lat, lon, label)
                            currentTab.value = BanuaTab.COMPASS
                        },
                    )
                    BanuaTab.EMERGENCY -> Column(Modifier.fillMaxSize()) {
                        escalationReason.value?.let { reason ->
                            RootNotice(
                                when (reason) {
                                    MeshEscalationReason.INTERNET_DOWN -> "Internet terputus dan Mesh belum siap."
                                    MeshEscalationReason.RELAY_DOWN -> "Server relay tak terjangkau dan Mesh belum siap."
                                },
                                BanuaColors.BubbleEmergency, "Siapkan Mesh", { showReadinessSheet.value = true },
                                "Tutup", { escalationReason.value = null }
                            )
                        }
                        EmergencyTabContent(vm, contacts.value)
                    }
                    BanuaTab.COMPASS -> CompassTabContent(vm)
                    BanuaTab.SETTINGS -> ContactsTabContent(vm, decoyMode)
                }
            }
            DalveFenSnackbarHost(snackbarHostState)
        }
    }

    if (showReadinessSheet.value) {
        MeshReadinessSheet(
            vm = vm,
            onDismiss = { showReadinessSheet.value = false },
            onRequestMeshPermissions = onRequestMeshPermissions,
            onRequestLocationPermission = onRequestPermissions,
            onOpenLocationSettings = onOpenLocationSettings,
            onRequestBackgroundLocationPermission = onRequestBackgroundLocationPermission,
        )
    }
}

/**
 * Pemberitahuan di atas konten: eskalasi otomatis ke tab Darurat saat mesh belum siap, atau
 * ajakan pertama kali (izin mesh, lokasi latar belakang).
 */
@Composable
private fun RootNotice(text: String, color: Color, actionLabel: String, onAction: () -> Unit, dismissLabel: String, onDismiss: () -> Unit) {
    Surface(color = color, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = text, fontSize = 12.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onAction) { Text(actionLabel) }
            TextButton(onClick = onDismiss) { Text(dismissLabel) }
        }
    }
}
