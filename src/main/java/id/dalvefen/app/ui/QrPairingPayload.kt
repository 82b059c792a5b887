/*
 * Holds the fields decoded from an identity pairing payload.
 */
package id.dalvefen.app.ui

data class QrPairingPayload(
    val userId: String = "",
    val username: String = "",
    val displayName: String = "",
    val publicKeyB64: String = "",
    val meshIdHex: String = ""
)
