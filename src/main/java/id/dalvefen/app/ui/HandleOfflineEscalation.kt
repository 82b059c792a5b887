/*
 * After a six-second grace period, an automatic crowd-mode episode with no chat open moves the
 * chat tab to emergency and, if the mesh is not ready, records why. A manual override or leaving
 * crowd mode resets the episode, and offlineEpisodeHandled keeps each episode to one pass.
 */
package id.dalvefen.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

suspend fun handleOfflineEscalation(
    vm: DalveFenViewModel,
    isCrowdMode: State<Boolean>,
    manualCrowdMode: State<Boolean>,
    escalationReason: MutableState<MeshEscalationReason?>,
    offlineEpisodeHandled: MutableState<Boolean>,
    selectedChatId: State<String?>,
    currentTab: MutableState<BanuaTab>,
    isOnline: State<Boolean>,
) {
        // Reset episode eskalasi saat Crowd Mode tidak aktif atau diambil alih manual
        if (!isCrowdMode.value || manualCrowdMode.value) {
            escalationReason.value = null
            offlineEpisodeHandled.value = false
            return
        }

        // Beri toleransi 6 detik sebelum eskalasi
        delay(6_000L)

        // Re-verifikasi state masih offline
        if (!isCrowdMode.value || manualCrowdMode.value) return

        // Set on the first handled pass, so later calls in the same episode do nothing.
        if (offlineEpisodeHandled.value) return
        val ready = vm.meshReadiness.value.isReady()
        if (selectedChatId.value == null) {
            offlineEpisodeHandled.value = true

            if (currentTab.value == BanuaTab.CHAT) {
                currentTab.value = BanuaTab.EMERGENCY
            }

            // A reason is recorded only while the mesh is not ready: INTERNET_DOWN when offline,
            // RELAY_DOWN when online.
            if (!ready) {
                escalationReason.value =
                    if (!isOnline.value) MeshEscalationReason.INTERNET_DOWN else MeshEscalationReason.RELAY_DOWN
            }
        }
    }
