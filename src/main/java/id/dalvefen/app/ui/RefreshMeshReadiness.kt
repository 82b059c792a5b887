/*
 * Calls the view model's refresh-and-maybe-start only while the readiness state reports ready.
 */
package id.dalvefen.app.ui

import androidx.compose.runtime.State
import id.dalvefen.app.mesh.MeshReadinessState

suspend fun refreshMeshReadiness(vm: DalveFenViewModel, readiness: State<MeshReadinessState>) {
        if (readiness.value.isReady()) vm.refreshMeshReadinessAndMaybeStart()
    }
