/*
 * Builds the entries of a dropdown menu, one per preset message; choosing an entry closes the menu
 * and sends that preset to the currently selected peer.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.mesh.PresetMessages

internal class PresetMenuContent(
    private val vm: DalveFenViewModel,
    private val showPresetMenu: MutableState<Boolean>,
    private val targetPeer: MutableState<ContactEntity?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        PresetMessages.all.forEach { preset ->
            val onClick = remember(vm, preset) {
                {
                    // Hides the menu before the preset is sent.
                    showPresetMenu.value = false
                    // The peer is read at click time rather than when the lambda is remembered, so
                    // the cached lambda still sends to the latest peer, which may be null.
                    vm.sendPreset(preset, targetPeer.value)
                }
            }
            DropdownMenuItem(
                text = { PresetItemLabel(preset)() },
                onClick = onClick,
            )
        }
    }

}
