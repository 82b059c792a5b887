/*
 * Draws a text button that closes the status dialog by clearing a flag the caller owns.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DismissStatusDialogButton(
    private val showStatusDialog: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // Writes only false, so reopening the dialog is left to the state's owner.
    TextButton(onClick = { showStatusDialog.value = false }) {
      Text("Tutup")
    }
  }
}
