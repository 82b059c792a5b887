/*
 * Applies the decoy-mode hiding rule to a contact list, matching contacts by user id.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.ContactEntity

/**
 * Filter kontak berdasarkan mode lock + hiddenIdSet.
 * Mode selain DECOY: semua kontak ditampilkan.
 * Mode DECOY: kontak dengan userId ∈ hiddenIdSet dikeluarkan.
 */
internal fun filterContacts(
    contacts: List<ContactEntity>,
    appLockMode: AppLockMode,
    hiddenIdSet: Set<String>,
): List<ContactEntity> {
    // Non-decoy modes pass the input list through as-is, not a copy.
    if (appLockMode != AppLockMode.DECOY) return contacts
    // An empty hidden set keeps every contact, but in a new list.
    return contacts.filter { it.userId !in hiddenIdSet }
}
