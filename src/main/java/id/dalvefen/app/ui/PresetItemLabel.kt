/*
 * Renders one preset message as a composable label that can be passed wherever a composable lambda
 * is expected.
 */
package id.dalvefen.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import id.dalvefen.app.mesh.PresetMessageItem

internal class PresetItemLabel(
    private val preset: PresetMessageItem,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // A preset with code 3 shows as "3. " followed by its text, cut to two lines with an
        // ellipsis.
        Text(
            text = "${preset.code}. ${preset.text}",
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }

}
