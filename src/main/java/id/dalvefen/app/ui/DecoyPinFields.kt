/*
 * Input area for the decoy PIN dialog: two masked numeric fields write into caller-owned state,
 * and the current error, if any, is shown below them. DecoyPinConfirmButton reads these same
 * states when saving and writes the error back. So what the user types here and the message set
 * there stay in step without extra wiring.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun DecoyPinFields(mainPin: MutableState<String>, decoyPin: MutableState<String>, error: MutableState<String?>) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start) {
    // Only digits are kept, at most 8 of them
    OutlinedTextField(value = mainPin.value, onValueChange = { mainPin.value = it.filter(Char::isDigit).take(8) },
        singleLine = true, label = {
          Text("PIN utama")
        }, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
    // Uses the same filtering as the main PIN field. For example, typing "12a34567890" keeps the
    // digits "1234567890" and then stores "12345678".
    OutlinedTextField(value = decoyPin.value, onValueChange = { decoyPin.value = it.filter(Char::isDigit).take(8) },
        singleLine = true, label = {
          Text("PIN jebakan")
        }, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
    // Typing does not clear the error, so the message stays visible until the confirm button sets
    // a new value.
    error.value?.let {
      Text(text = it, color = BanuaDanger, fontSize = 12.sp)
    }
  }
}
