/*
 * Cancel button for the decoy PIN dialog; it only calls the given dismiss callback.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun DecoyPinDismissButton(onDismiss: () -> Unit) {
  TextButton(onClick = onDismiss) {
    Text("BATAL")
  }
}
