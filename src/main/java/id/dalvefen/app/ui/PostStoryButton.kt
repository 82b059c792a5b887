/*
 * Submits a story built from caller-owned dialog state, then closes the dialog. The text and
 * picked image are read at click time, so the latest edits are posted.
 */
package id.dalvefen.app.ui

import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PostStoryButton(
    private val model: DalveFenViewModel,
    private val storyText: MutableState<String>,
    private val pickedUri: MutableState<Uri?>,
    private val showStoryDialog: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // Whitespace-only text keeps the button disabled, and a null Uri is passed on unchanged.
    Button(enabled = storyText.value.isNotBlank(), onClick = {
      model.postOnlineStory(storyText.value, pickedUri.value)
      showStoryDialog.value = false
    }) {
      Text("Buat")
    }
  }
}
