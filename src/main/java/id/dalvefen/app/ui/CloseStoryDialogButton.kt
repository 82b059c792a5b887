/*
 * Renders a Tutup text button whose click sets the shared showStoryDialog state to false, which
 * recomposes anything reading that state.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CloseStoryDialogButton(private val showStoryDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showStoryDialog.value = false }) { Text("Tutup") }
    }
}
