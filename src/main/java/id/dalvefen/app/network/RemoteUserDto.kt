/*
 * Holds one user record, and avatarB64 may be left out when constructing it.
 */
package id.dalvefen.app.network

data class RemoteUserDto(
    val userId: String,
    val username: String,
    val displayName: String,
    val publicKey: String,
    val meshIdHex: String,
    val avatarB64: String = ""
)
