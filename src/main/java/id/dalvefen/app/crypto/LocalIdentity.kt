package id.dalvefen.app.crypto

/**
 * This device's identity: the user id (a 6-character PIN), the EC key pair in Base64 (X.509 public,
 * PKCS#8 private), the 8-byte mesh id in hex, and the profile's display name and avatar.
 */
data class LocalIdentity(
    val userId: String = "",
    val displayName: String = "",
    val publicKeyB64: String = "",
    val privateKeyB64: String = "",
    val meshIdHex: String = "",
    val avatarB64: String = "",
)
