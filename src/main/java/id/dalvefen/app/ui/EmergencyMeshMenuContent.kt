/*
 * Items for the emergency dropdown menu: one sends the user's own location and the other asks a
 * contact for theirs. Both items close the menu before calling the view model.
 */
package id.dalvefen.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContactEmergency
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import id.dalvefen.app.data.local.ContactEntity

/**
 * Declared on ColumnScope so it can be placed inside a column-scoped content lambda, such as a
 * DropdownMenu's.
 */
@Composable
internal fun ColumnScope.EmergencyMeshMenuContent(vm: DalveFenViewModel, contacts: State<List<ContactEntity>>, showEmergencyMenu: MutableState<Boolean>, targetPeer: MutableState<ContactEntity?>) {
  DropdownMenuItem(text = {
    Text("Kirim Lokasi Saya (P2P)")
  }, onClick = {
    showEmergencyMenu.value = false
    vm.sendMyLocation(targetPeer.value)
  }, leadingIcon = {
    Icon(Icons.Default.MyLocation, contentDescription = null)
  })
  // Falls back to the first contact when no peer is selected
  val targetFriend = targetPeer.value ?: contacts.value.firstOrNull()
  DropdownMenuItem(text = {
    Text("Minta Lokasi Teman (Paksa)")
  }, onClick = {
    showEmergencyMenu.value = false
    val friend = targetPeer.value ?: contacts.value.firstOrNull()
    if (friend != null) {
      vm.requestFriendLocation(friend)
    }
  }, leadingIcon = {
    Icon(Icons.Default.ContactEmergency, contentDescription = null)
  }, enabled = targetFriend != null)
}
