/*
 * Holds one contact record as an immutable data class, and avatarB64 may be omitted when
 * constructing it.
 */
package id.dalvefen.app.network

data class RemoteContactDto(
    val contactId: String,
    val username: String,
    val displayName: String,
    val publicKey: String,
    val meshIdHex: String,
    val avatarB64: String = "",
    val allowAutoLocation: Boolean,
    val addedAt: Long
)
