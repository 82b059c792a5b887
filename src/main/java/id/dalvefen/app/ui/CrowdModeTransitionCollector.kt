/*
 * Acts only when the flow's boolean value changes, using the shared BooleanRef to hold the last
 * value it saw. A change to true refreshes mesh transports, closes the relay WebSocket and posts
 * an emergency banner. A change back to false refreshes transports and posts a recovery banner.
 * Repeated equal values do nothing.
 */
package id.dalvefen.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class CrowdModeTransitionCollector(
    private val previous: Ref.BooleanRef,
    private val model: DalveFenViewModel,
) : FlowCollector<Boolean> {

    override suspend fun emit(crowdModeNow: Boolean) {
        when {
            crowdModeNow && !previous.element -> {
                model.refreshMeshTransports()
                model.relay.disconnectWebSocket()
                // The relay-unreachable wording is used when the device is online but the relay is
                // down; otherwise the disconnected wording is used.
                model._statusBanner.value =
                    if (model.isOnline.value && !model._relayReachable.value) {
                        "Server relay tidak terjangkau: beralih ke Mode Darurat (Mesh + antrean kirim ulang)"
                    } else {
                        "Koneksi terputus: Beralih otomatis ke Mode Offline / Mesh"
                    }
            }
            !crowdModeNow && previous.element -> {
                model.refreshMeshTransports()
                model._statusBanner.value = "Internet pulih: Mode Hybrid (Ephemeral Relay + Gateway Mesh)"
            }
        }
        // Updated after handling, so the next emission is compared with this one.
        previous.element = crowdModeNow
    }
}
