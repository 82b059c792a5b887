/*
 * Full-screen gate shown while the app is locked: a PIN field that unlocks through the view model
 * (the main PIN opens the app, the decoy PIN opens decoy mode) and, when the device has one, a
 * button for the biometric prompt.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shown by the root instead of the tabs while appLockMode is LOCKED. */
@Composable
fun AppLockScreen(vm: DalveFenViewModel, biometricAvailable: Boolean, onRequestBiometricUnlock: () -> Unit) {
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().background(BanuaColors.PrimarySoft).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = BanuaColors.PrimaryDark, modifier = Modifier.size(48.dp))
        Text("Aplikasi Terkunci", color = BanuaColors.PrimaryDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        PinField(pin, "PIN", Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = BanuaDanger, fontSize = 12.sp) }
        Button(onClick = {
            error.value = vm.unlockWithPin(pin.value)
            pin.value = ""
        }, enabled = pin.value.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
            Text("Buka")
        }
        if (biometricAvailable) {
            OutlinedButton(onClick = onRequestBiometricUnlock, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Default.Fingerprint, contentDescription = null)
                Text("Buka dengan sidik jari", modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}
