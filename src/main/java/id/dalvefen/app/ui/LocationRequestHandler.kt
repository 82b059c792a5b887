/*
 * Handles a location request from a peer, and is used as a function from requester id to Boolean.
 * The requester must be in the contact list given at construction, or it returns false. Without
 * fine or coarse location permission, it asks the caller to request permission and returns false.
 * Otherwise it sends this device's location to that contact and returns true.
 */
package id.dalvefen.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import id.dalvefen.app.data.local.ContactEntity

internal class LocationRequestHandler(
    private val contacts: List<ContactEntity>,
    private val context: Context,
    private val onRequestLocationPermission: () -> Unit,
    private val vm: DalveFenViewModel
) : (String) -> Boolean {

    override fun invoke(requesterId: String): Boolean {
        val contact = contacts.find { it.userId == requesterId }
        if (contact == null) return false

        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        // Either permission is enough, so coarse alone still lets the location be sent.
        if (!hasFine && !hasCoarse) {
            // Izin lokasi belum diberikan — minta izin
            onRequestLocationPermission()
            // The request is not retried here once permission is granted, so the caller gets false
            // for this request.
            return false
        }

        vm.sendMyLocation(contact)
        return true
    }
}
