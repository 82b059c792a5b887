/*
 * Shows a single-line placeholder whose wording depends on whether a group was supplied at
 * construction.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import id.dalvefen.app.data.local.GroupEntity

internal class OnlinePlaceholderText(
    private val selectedGroup: GroupEntity?,
) {
  @Composable
  operator fun invoke() {
    // A null group picks the generic prompt, and overlong text ends in an ellipsis instead of
    // wrapping.
    Text(
        text = if (selectedGroup != null) "Tulis pesan ke grup..." else "Tulis pesan...",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
  }
}
