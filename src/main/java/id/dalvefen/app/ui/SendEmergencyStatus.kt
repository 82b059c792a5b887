/*
 * Builds a preset message from an emergency status action and queues it on the mesh engine for one
 * contact, then shows the outcome in the view model's status banner.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.mesh.EmergencyStatusAction
import id.dalvefen.app.mesh.PresetMessageItem

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.sendEmergencyStatus(action: EmergencyStatusAction, viewModel: DalveFenViewModel, targetPeer: ContactEntity?) {
    // On success the banner names the action title as queued; on failure it shows the exception
    // message, which may be null.
    viewModel._statusBanner.value = viewModel.app.meshEngine.enqueueOutgoingPreset(PresetMessageItem(action.msgType, action.presetText, action.priority), targetPeer, action.priority, action.msgType).fold(onSuccess = { _ -> "Status '${action.title}' masuk antrean mesh" }, onFailure = { it.message })
}
