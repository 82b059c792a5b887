/*
 * Builds a preset from a quick action's text, type and priority, queues it on the mesh engine for
 * one contact, and writes the result to the status banner.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.mesh.EmergencyQuickAction
import id.dalvefen.app.mesh.PresetMessageItem

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.sendQuickAction(action: EmergencyQuickAction, viewModel: DalveFenViewModel, targetPeer: ContactEntity?) {
    // On success the banner quotes the action label as queued; on failure it holds the exception
    // message, which may be null.
    viewModel._statusBanner.value = viewModel.app.meshEngine.enqueueOutgoingPreset(PresetMessageItem(action.msgType, action.text, action.priority), targetPeer, action.priority, action.msgType).fold(onSuccess = { _ -> "'${action.label}' masuk antrean mesh" }, onFailure = { it.message })
}
