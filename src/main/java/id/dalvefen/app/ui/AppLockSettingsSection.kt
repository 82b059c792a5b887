/*
 * App-lock part of the contacts & privacy panel: sets the main PIN, locks the app now, opens the
 * decoy PIN dialog (DecoyPinFields / DecoyPinConfirmButton / DecoyPinDismissButton) and turns the
 * lock off with the current PIN. Errors returned by the view model are shown under the section.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Emits its rows into the caller's column. */
@Composable
internal fun AppLockSettingsSection(viewModel: DalveFenViewModel) {
    // Collecting these as state makes the section recompose when the view model flips the lock or
    // decoy flag, which switches the branch below.
    val appLockEnabled = viewModel.appLockEnabled.collectAsState()
    val decoyPinEnabled = viewModel.decoyPinEnabled.collectAsState()
    // The same state backs both the new-PIN field and the current-PIN field; each button clears it
    // after handing it to the view model, so digits don't leak from one branch into the other.
    val pin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    // Whatever string the view model returns is stored here; null hides the line at the bottom,
    // and the next action's return value replaces the old message.
    val message = remember { mutableStateOf<String?>(null) }
    val showDecoyDialog = remember { mutableStateOf(false) }

    Text(text = "Kunci aplikasi", color = BanuaColors.PrimaryDark, fontWeight = FontWeight.SemiBold)
    if (!appLockEnabled.value) {
        PinField(pin, "PIN baru (4-8 digit)")
        PinField(confirmPin, "Ulangi PIN")
        // Only the first field gates the button; checking the repeat and the 4–8 digit range is
        // left to configureMainPin.
        Button(onClick = {
            message.value = viewModel.configureMainPin(pin.value, confirmPin.value)
            pin.value = ""
            confirmPin.value = ""
        }, enabled = pin.value.isNotEmpty()) {
            Text("Aktifkan PIN")
        }
    } else {
        Text(
            text = if (decoyPinEnabled.value) "PIN aktif • PIN samaran aktif" else "PIN aktif • PIN samaran belum diatur",
            color = Color.Gray,
            fontSize = 12.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::lockApp) { Text("Kunci sekarang") }
            OutlinedButton(onClick = { showDecoyDialog.value = true }) { Text("PIN samaran") }
        }
        PinField(pin, "PIN saat ini")
        TextButton(onClick = {
            message.value = viewModel.disableAppLock(pin.value)
            pin.value = ""
        }, enabled = pin.value.isNotEmpty()) {
            Text("Matikan kunci")
        }
    }
    // Placed after both branches so a message from enabling stays visible after the section
    // switches to the enabled view.
    message.value?.let { Text(text = it, color = BanuaDanger, fontSize = 12.sp) }

    // These remembers live inside the conditional, so their state is dropped when the dialog
    // leaves composition and each reopening starts with empty fields and no error.
    if (showDecoyDialog.value) {
        val mainPin = remember { mutableStateOf("") }
        val decoyPin = remember { mutableStateOf("") }
        val error = remember { mutableStateOf<String?>(null) }
        // One lambda serves the outside-tap dismissal and both dialog buttons, so every way of
        // closing resets the same flag.
        val dismiss = { showDecoyDialog.value = false }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("PIN samaran") },
            text = { DecoyPinFields(mainPin, decoyPin, error) },
            confirmButton = { DecoyPinConfirmButton(viewModel, dismiss, mainPin, decoyPin, error) },
            dismissButton = { DecoyPinDismissButton(dismiss) }
        )
    }
}

/** Masked numeric field keeping at most 8 digits, like DecoyPinFields; the lock screen uses it too. */
@Composable
internal fun PinField(value: MutableState<String>, label: String, modifier: Modifier = Modifier) {
    // Non-digits are stripped before truncation, so pasting "12-34 5678 90" keeps 1234567890 and
    // then 12345678.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it.filter(Char::isDigit).take(8) },
        singleLine = true,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = modifier
    )
}
