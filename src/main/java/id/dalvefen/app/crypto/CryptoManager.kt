/*
 * Key material and ciphers of the app. One P-256 key pair per identity serves both ECDH (the
 * pairwise AES-128 key shared with a contact) and ECDSA (the relay recovery signature). Payloads
 * are AES-128-GCM with a random 12-byte IV in front of the ciphertext and tag. Mesh ids are the
 * first 8 bytes of a SHA-256 digest. The private key is kept at rest under an Android Keystore key.
 */
package id.dalvefen.app.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoManager {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val GCM = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    /** The characters of a user PIN, as the contact PIN check `[A-Z2-9]{6}` accepts them. */
    private const val PIN_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789"
    private const val PIN_LENGTH = 6
    private val MESH_ID_HEX = Regex("[0-9a-fA-F]{16}")
    private val random = SecureRandom()

    fun encodeBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    fun decodeBase64(b64: String): ByteArray = Base64.decode(b64, Base64.NO_WRAP)

    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    fun generateUserPin(): String =
        (1..PIN_LENGTH).map { PIN_ALPHABET[random.nextInt(PIN_ALPHABET.length)] }.joinToString("")

    fun generateIdentity(): LocalIdentity {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"), random)
        val pair = generator.generateKeyPair()
        val userId = generateUserPin()
        return LocalIdentity(
            userId = userId,
            publicKeyB64 = encodeBase64(pair.public.encoded),
            privateKeyB64 = encodeBase64(pair.private.encoded),
            meshIdHex = toHex(deriveMeshId8BytesFromString(userId)),
        )
    }

    fun deriveMeshId8BytesFromString(s: String): ByteArray = sha256(s.toByteArray(Charsets.UTF_8)).copyOf(8)

    fun deriveMeshId8Bytes(publicKey: ByteArray): ByteArray = sha256(publicKey).copyOf(8)

    /** The given mesh id when it is 8 bytes of hex (lower-cased), else the one derived from the user id. */
    fun resolveMeshIdHex(userId: String, meshIdHex: String): String =
        if (MESH_ID_HEX.matches(meshIdHex.trim())) meshIdHex.trim().lowercase()
        else toHex(deriveMeshId8BytesFromString(userId))

    fun derivePeerAes128Key(myPrivateKeyB64: String, peerPublicKeyB64: String): ByteArray {
        val factory = KeyFactory.getInstance("EC")
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(factory.generatePrivate(PKCS8EncodedKeySpec(decodeBase64(myPrivateKeyB64))))
        agreement.doPhase(factory.generatePublic(X509EncodedKeySpec(decodeBase64(peerPublicKeyB64))), true)
        return sha256(agreement.generateSecret()).copyOf(16)
    }

    fun deriveGroupAes128Key(id: String): ByteArray = sha256(id.toByteArray(Charsets.UTF_8)).copyOf(16)

    fun newGroupKey(): ByteArray = ByteArray(16).also { random.nextBytes(it) }

    fun wrapGroupKey(groupKey: ByteArray, pairKey: ByteArray): ByteArray = encryptAes128Gcm(groupKey, pairKey)

    fun unwrapGroupKey(wrapped: ByteArray, pairKey: ByteArray): ByteArray = decryptAes128Gcm(wrapped, pairKey)

    /** IV, then ciphertext and tag. */
    fun encryptAes128Gcm(plainPayload: ByteArray, keyBytes: ByteArray): ByteArray =
        encryptGcm(plainPayload, SecretKeySpec(keyBytes, "AES"))

    /** Throws when the key is wrong or the bytes were changed. */
    fun decryptAes128Gcm(cipher: ByteArray, keyBytes: ByteArray): ByteArray =
        decryptGcm(cipher, SecretKeySpec(keyBytes, "AES"))

    fun signRelayRecoveryChallenge(userId: String, challenge: String, privateKeyB64: String): String {
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(decodeBase64(privateKeyB64)))
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(key)
        signature.update("$userId:$challenge".toByteArray(Charsets.UTF_8))
        return encodeBase64(signature.sign())
    }

    fun protectLocalSecret(plain: ByteArray, alias: String): ByteArray = encryptGcm(plain, keystoreKey(alias))

    fun unprotectLocalSecret(enc: ByteArray, alias: String): ByteArray = decryptGcm(enc, keystoreKey(alias))

    private fun keystoreKey(alias: String): SecretKey {
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private fun encryptGcm(plain: ByteArray, key: SecretKey): ByteArray {
        val cipher = Cipher.getInstance(GCM)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.iv + cipher.doFinal(plain)
    }

    private fun decryptGcm(data: ByteArray, key: SecretKey): ByteArray {
        val cipher = Cipher.getInstance(GCM)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES))
        return cipher.doFinal(data, IV_BYTES, data.size - IV_BYTES)
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
