/*
 * Save button for the decoy PIN dialog, driven by state that the caller owns.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DecoyPinConfirmButton(vm: DalveFenViewModel, onDismiss: () -> Unit, mainPin: MutableState<String>, decoyPin: MutableState<String>, error: MutableState<String?>) {
  Button(onClick = {
    error.value = vm.configureDecoyPin(mainPin.value, decoyPin.value)
    // The dialog closes only when the PINs were accepted
    if (error.value == null) onDismiss()
  }) {
    Text("SIMPAN")
  }
}
