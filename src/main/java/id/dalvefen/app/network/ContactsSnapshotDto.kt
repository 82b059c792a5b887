/*
 * Bundles contacts, incoming contacts and groups into one snapshot, each defaulting to empty.
 */
package id.dalvefen.app.network

data class ContactsSnapshotDto(
    val contacts: List<RemoteContactDto> = emptyList(),
    val incomingContacts: List<RemoteContactDto> = emptyList(),
    val groups: List<RemoteGroupDto> = emptyList(),
)
