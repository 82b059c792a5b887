/*
 * Keeps the local identity, relay address, UI flags, chat ID sets and app-lock PIN hashes in one
 * private SharedPreferences file. Most identity operations start with getOrCreateIdentity. It
 * reads the stored identity, refreshes its mesh ID, replaces a user ID that fails PIN_REGEX, or
 * generates a new identity, and saveIdentity writes the result back with the private key protected
 * through CryptoManager. Properties read and write preferences on every access with no in-memory
 * copy, and each setter uses apply. App-lock PINs are kept only as salted PBKDF2 strings, which
 * verifyHashedPin parses back.
 */
package id.dalvefen.app.data.local

import android.content.Context
import android.util.Base64
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class IdentityPrefs(context: Context) {
    /**
     * The application context is used so this object does not keep a shorter-lived context such as
     * an Activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences("dalvefen_prefs", Context.MODE_PRIVATE)

    fun getOrCreateIdentity(): LocalIdentity {
        val storedUserId = prefs.getString(KEY_USER_ID, null)
        val publicKey = prefs.getString(KEY_PUB_KEY, null)
        val storedPrivateKey = prefs.getString(KEY_PRIV_KEY, null)
        // A stored identity is reused only when the user ID, public key and private key are all
        // present; a partial set falls through and is overwritten by a newly generated identity.
        if (storedUserId != null && publicKey != null && storedPrivateKey != null) {
            val existing = LocalIdentity(
                userId = storedUserId,
                displayName = prefs.getString(KEY_DISPLAY_NAME, "") ?: "",
                publicKeyB64 = publicKey,
                privateKeyB64 = decodePrivateKey(storedPrivateKey),
                meshIdHex = prefs.getString(KEY_MESH_ID_HEX, "") ?: "",
                avatarB64 = prefs.getString(KEY_AVATAR_B64, "") ?: ""
            )
            // Regex.matches needs the whole string to match: exactly six characters from A-Z and
            // 2-9, so "K7QX2M" passes while "AB01CD" fails on 0 and 1.
            if (PIN_REGEX.matches(storedUserId)) {
                val resolvedMeshHex = CryptoManager.resolveMeshIdHex(existing.userId, existing.meshIdHex)
                // Writing only when the resolved value differs avoids a preference write on every
                // call.
                if (resolvedMeshHex != existing.meshIdHex) {
                    prefs.edit().putString(KEY_MESH_ID_HEX, resolvedMeshHex).apply()
                }
                return existing.copy(meshIdHex = resolvedMeshHex)
            }

            // Stored user ID does not match the expected format: assign a new one, keep the key pair.
            val migrated = existing.copy(
                userId = CryptoManager.generateUserPin(),
                meshIdHex = CryptoManager.deriveMeshId8Bytes(CryptoManager.decodeBase64(existing.publicKeyB64))
                    .joinToString("") { "%02x".format(it) }
            )
            // The stored auth token and "username" entry belong to the old user ID, so both are
            // cleared along with the migration. The mesh ID here comes from the public key bytes,
            // each byte as two lowercase hex digits (0x0a, 0xff gives "0aff").
            saveIdentity(migrated)
            authToken = ""
            prefs.edit().remove("username").apply()
            return migrated
        }

        // Reached when nothing, or only part of an identity, is stored.
        val identity = CryptoManager.generateIdentity()
        saveIdentity(identity)
        return identity
    }

    fun saveIdentity(identity: LocalIdentity) {
        // The mesh ID is resolved again here, so the stored value is always what resolveMeshIdHex
        // returns. All fields go through one editor, so they are applied together.
        val resolvedMeshHex = CryptoManager.resolveMeshIdHex(identity.userId, identity.meshIdHex)
        prefs.edit()
            .putString(KEY_USER_ID, identity.userId)
            .putString(KEY_DISPLAY_NAME, identity.displayName)
            .putString(KEY_PUB_KEY, identity.publicKeyB64)
            .putString(KEY_PRIV_KEY, encodePrivateKey(identity.privateKeyB64))
            .putString(KEY_MESH_ID_HEX, resolvedMeshHex)
            .putString(KEY_AVATAR_B64, identity.avatarB64)
            .apply()
    }

    /**
     * Uses the passed context, not the one from the constructor, and creates the directory on each
     * call if it is missing.
     */
    fun localBackupDirectory(context: Context): File = File(context.filesDir, "backups").apply { mkdirs() }

    fun restoreIdentity(identity: LocalIdentity, restoredAuthToken: String? = null) {
        // This may itself create or migrate an identity before the restore replaces it.
        val currentIdentity = getOrCreateIdentity()
        // Token choice: an explicit restored token wins. Otherwise the current token is kept only
        // when the user IDs match, so restoring a different user's identity with no token leaves
        // "". The token is written after saveIdentity.
        val tokenToUse = restoredAuthToken ?: if (currentIdentity.userId == identity.userId) authToken else ""
        saveIdentity(identity)
        authToken = tokenToUse
    }

    /**
     * Sets are exported as lists, and importBackupPrefs reads the same five keys back.
     */
    fun exportBackupPrefs(): Map<String, Any> = mapOf(
        "globalAutoLocation" to globalAllowAutoLocation,
        "manualCrowdMode" to manualCrowdMode,
        "mutedChatIds" to mutedChatIds.toList(),
        "hiddenContactIds" to hiddenContactIds.toList(),
        "lockedChatIds" to lockedChatIds.toList()
    )

    fun importBackupPrefs(values: Map<String, Any>) {
        // Missing or wrongly typed entries fall back to false or an empty set, and non-String list
        // elements are dropped. Each assignment goes through its setter as a separate write.
        globalAllowAutoLocation = values["globalAutoLocation"] as? Boolean ?: false
        manualCrowdMode = values["manualCrowdMode"] as? Boolean ?: false
        mutedChatIds = (values["mutedChatIds"] as? List<*>)?.filterIsInstance<String>()?.toSet().orEmpty()
        hiddenContactIds = (values["hiddenContactIds"] as? List<*>)?.filterIsInstance<String>()?.toSet().orEmpty()
        lockedChatIds = (values["lockedChatIds"] as? List<*>)?.filterIsInstance<String>()?.toSet().orEmpty()
    }

    fun updateProfile(displayName: String): LocalIdentity {
        val current = getOrCreateIdentity()
        // The name is trimmed, so "  x  " becomes "x". A blank input keeps the current name.
        val updated = current.copy(displayName = displayName.trim().ifBlank { current.displayName })
        saveIdentity(updated)
        return updated
    }

    fun updateAlias(alias: String): LocalIdentity {
        // Delegates entirely to updateProfile.
        return updateProfile(alias)
    }

    fun regeneratePin(): LocalIdentity {
        val current = getOrCreateIdentity()
        // The key pair is kept, and only the user ID and mesh ID change.
        var identity = current.copy(
            userId = CryptoManager.generateUserPin(),
            meshIdHex = ""
        )
        // Unlike the migration path, this mesh ID is derived from the new user ID string rather
        // than from the public key.
        identity = identity.copy(
            meshIdHex = CryptoManager.deriveMeshId8BytesFromString(identity.userId)
                .joinToString("") { "%02x".format(it) }
        )
        saveIdentity(identity)
        // The token is cleared because it was held under the previous user ID.
        authToken = ""
        return identity
    }

    private fun encodePrivateKey(privateKeyB64: String): String {
        // Protects the UTF-8 bytes of the Base64 key text under PRIVATE_KEY_ALIAS, then stores the
        // result as single-line Base64.
        val encrypted = CryptoManager.protectLocalSecret(privateKeyB64.toByteArray(Charsets.UTF_8), PRIVATE_KEY_ALIAS)
        return "" + Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun decodePrivateKey(stored: String): String {
        if (!stored.startsWith("")) return stored
        // Reverses encodePrivateKey: Base64 decode, unprotect under the same alias, then read the
        // bytes back as UTF-8 text.
        val encrypted = Base64.decode(stored.removePrefix(""), Base64.NO_WRAP)
        return CryptoManager.unprotectLocalSecret(encrypted, PRIVATE_KEY_ALIAS).toString(Charsets.UTF_8)
    }

    fun updateAvatar(avatarB64: String): LocalIdentity {
        // Goes through getOrCreateIdentity, so every other field keeps its stored value.
        val updated = getOrCreateIdentity().copy(avatarB64 = avatarB64)
        saveIdentity(updated)
        return updated
    }

    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, "") ?: ""
        set(value) = prefs.edit().putString(KEY_AUTH_TOKEN, value.trim()).apply()

    var relayBaseUrl: String
        get() {
            val saved = prefs.getString(KEY_RELAY_URL, null)
            return if (saved.isNullOrBlank() || saved.contains("10.0.2.2") || saved.trimEnd(*charArrayOf()) in LEGACY_RELAY_URLS) {
                DEFAULT_RELAY_URL
            } else {
                saved
            }
        }
        set(value) = prefs.edit().putString(KEY_RELAY_URL, value.trim().trimEnd(*charArrayOf())).apply()

    var globalAllowAutoLocation: Boolean
        get() = prefs.getBoolean(KEY_GLOBAL_AUTO_LOCATION, false)
        set(value) = prefs.edit().putBoolean(KEY_GLOBAL_AUTO_LOCATION, value).apply()

    var manualCrowdMode: Boolean
        get() = prefs.getBoolean(KEY_MANUAL_CROWD_MODE, false)
        set(value) = prefs.edit().putBoolean(KEY_MANUAL_CROWD_MODE, value).apply()

    var meshOnboardingSeen: Boolean
        get() = prefs.getBoolean(KEY_MESH_ONBOARDING_SEEN, false)
        set(value) = prefs.edit().putBoolean(KEY_MESH_ONBOARDING_SEEN, value).apply()

    var meshOnboardingDismissed: Boolean
        get() = prefs.getBoolean(KEY_MESH_ONBOARDING_DISMISSED, false)
        set(value) = prefs.edit().putBoolean(KEY_MESH_ONBOARDING_DISMISSED, value).apply()

    var backgroundLocationRequested: Boolean
        get() = prefs.getBoolean(KEY_BACKGROUND_LOCATION_REQUESTED, false)
        set(value) = prefs.edit().putBoolean(KEY_BACKGROUND_LOCATION_REQUESTED, value).apply()

    var backgroundLocationReminderShown: Boolean
        get() = prefs.getBoolean(KEY_BACKGROUND_LOCATION_REMINDER_SHOWN, false)
        set(value) = prefs.edit().putBoolean(KEY_BACKGROUND_LOCATION_REMINDER_SHOWN, value).apply()

    var backgroundLocationPromptDismissed: Boolean
        get() = prefs.getBoolean(KEY_BACKGROUND_LOCATION_PROMPT_DISMISSED, false)
        set(value) = prefs.edit().putBoolean(KEY_BACKGROUND_LOCATION_PROMPT_DISMISSED, value).apply()

    var mutedChatIds: Set<String>
        get() = prefs.getStringSet(KEY_MUTED_CHAT_IDS, emptySet())?.toSet() ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_MUTED_CHAT_IDS, value).apply()

    var hiddenContactIds: Set<String>
        get() = prefs.getStringSet(KEY_HIDDEN_CONTACT_IDS, emptySet())?.toSet() ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_HIDDEN_CONTACT_IDS, value).apply()

    var lockedChatIds: Set<String>
        get() = prefs.getStringSet(KEY_LOCKED_CHAT_IDS, emptySet())?.toSet() ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_LOCKED_CHAT_IDS, value).apply()

    /**
     * True only when a non-blank main hash is stored; hasDecoyPin applies the same rule to the
     * decoy hash.
     */
    fun hasAppLock(): Boolean = !prefs.getString(KEY_LOCK_MAIN_HASH, null).isNullOrBlank()

    fun hasDecoyPin(): Boolean = !prefs.getString(KEY_LOCK_DECOY_HASH, null).isNullOrBlank()

    fun matchesDecoyPin(pin: String): Boolean {
        // With no decoy hash stored, no PIN matches.
        val stored = prefs.getString(KEY_LOCK_DECOY_HASH, null) ?: return false
        return verifyHashedPin(pin, stored)
    }

    fun setMainPin(mainPin: String) {
        prefs.edit().putString(KEY_LOCK_MAIN_HASH, hashPin(mainPin)).apply()
    }

    fun setDecoyPin(decoyPin: String) {
        prefs.edit().putString(KEY_LOCK_DECOY_HASH, hashPin(decoyPin)).apply()
    }

    fun setAppLockPins(mainPin: String, decoyPin: String) {
        // Both hashes are written in one editor, so they are applied together.
        prefs.edit()
            .putString(KEY_LOCK_MAIN_HASH, hashPin(mainPin))
            .putString(KEY_LOCK_DECOY_HASH, hashPin(decoyPin))
            .apply()
    }

    fun clearAppLock() {
        prefs.edit().remove(KEY_LOCK_MAIN_HASH).remove(KEY_LOCK_DECOY_HASH).apply()
    }

    fun verifyAppLockPin(pin: String): AppLockPinResult {
        val mainHash = prefs.getString(KEY_LOCK_MAIN_HASH, null)
        val decoyHash = prefs.getString(KEY_LOCK_DECOY_HASH, null)
        // Without a main hash, every PIN is rejected, even one that matches a stored decoy.
        if (mainHash.isNullOrBlank()) return AppLockPinResult.REJECTED
        // Both hashes are always checked, so the decoy check runs even when the main PIN matches.
        val mainMatches = verifyHashedPin(pin, mainHash)
        val decoyMatches = !decoyHash.isNullOrBlank() && verifyHashedPin(pin, decoyHash)
        return when {
            // A PIN that matches both hashes resolves to MAIN.
            mainMatches -> AppLockPinResult.MAIN
            decoyMatches -> AppLockPinResult.DECOY
            else -> AppLockPinResult.REJECTED
        }
    }

    private fun hashPin(pin: String): String {
        val salt = ByteArray(PIN_SALT_BYTES)
        // A new 16-byte salt is drawn on each call, so hashing the same PIN twice gives different
        // stored strings. Callers must use verifyHashedPin rather than compare strings.
        SecureRandom().nextBytes(salt)
        val spec = PBEKeySpec(pin.toCharArray(), salt, PIN_HASH_ITERATIONS, PIN_HASH_BITS)
        val hash = SecretKeyFactory.getInstance(PIN_HASH_ALGORITHM).generateSecret(spec).encoded
        // The result looks like "pbkdf2_sha256:120000:<salt>:<hash>", which is the layout
        // verifyHashedPin parses.
        return "$PIN_HASH_SCHEME:$PIN_HASH_ITERATIONS:" + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    // Stored form: scheme:iterations:salt:hash, with salt and hash in Base64.
    private fun verifyHashedPin(pin: String, stored: String): Boolean {
        val parts = stored.split(":")
        if (parts.size != 4 || parts[0] != PIN_HASH_SCHEME) return false
        // The iteration count is read from the stored string, so hashes made with another count
        // still verify. Each malformed part returns false instead of throwing.
        val iterations = parts[1].toIntOrNull() ?: return false
        val salt = runCatching { Base64.decode(parts[2], Base64.NO_WRAP) }.getOrNull() ?: return false
        val expected = runCatching { Base64.decode(parts[3], Base64.NO_WRAP) }.getOrNull() ?: return false
        // Key length follows the stored hash: 32 bytes gives 256 bits, matching PIN_HASH_BITS.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, expected.size * 8)
        val actual = runCatching {
            SecretKeyFactory.getInstance(PIN_HASH_ALGORITHM).generateSecret(spec).encoded
        }.getOrNull() ?: return false
        // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
        // differing byte.
        return MessageDigest.isEqual(actual, expected)
    }

    companion object {
        /**
         * These strings are the preference names. Renaming one leaves previously stored values
         * unread.
         */
        private const val KEY_USER_ID = "user_id"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_PRIV_KEY = "priv_key"
        private const val KEY_PUB_KEY = ""
        private const val PRIVATE_KEY_ALIAS = "nexhop_identity_private_key"
        private const val KEY_AVATAR_B64 = "avatar_b64"
        private const val KEY_MESH_ID_HEX = "mesh_id_hex"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_RELAY_URL = "relay_url"
        const val DEFAULT_RELAY_URL = "https://relay.example/relay.php"
        private val LEGACY_RELAY_URLS = setOf(
            "https://mac.relay.example/dalvefen",
            "https://mac.relay.example/dalvefen/relay.php"
        )
        private const val KEY_GLOBAL_AUTO_LOCATION = "global_auto_location"
        private const val KEY_MANUAL_CROWD_MODE = "manual_crowd_mode"
        private const val KEY_MESH_ONBOARDING_SEEN = "mesh_onboarding_seen"
        private const val KEY_BACKGROUND_LOCATION_REQUESTED = "background_location_requested"
        private const val KEY_BACKGROUND_LOCATION_REMINDER_SHOWN = "background_location_reminder_shown"
        private const val KEY_BACKGROUND_LOCATION_PROMPT_DISMISSED = "background_location_prompt_dismissed"
        private const val KEY_MESH_ONBOARDING_DISMISSED = "mesh_onboarding_dismissed"
        private const val KEY_MUTED_CHAT_IDS = "muted_chat_ids"
        private const val KEY_HIDDEN_CONTACT_IDS = "hidden_contact_ids"
        private const val KEY_LOCKED_CHAT_IDS = "locked_chat_ids"
        private const val KEY_LOCK_MAIN_HASH = "app_lock_main_hash"
        private const val KEY_LOCK_DECOY_HASH = "app_lock_decoy_hash"
        /**
         * This string is written into every PIN hash and checked by verifyHashedPin. Changing it
         * makes all existing hashes fail.
         */
        private const val PIN_HASH_SCHEME = "pbkdf2_sha256"
        private const val PIN_HASH_ALGORITHM = "PBKDF2WithHmacSHA256"
        private const val PIN_HASH_ITERATIONS = 120_000
        private const val PIN_HASH_BITS = 256
        private const val PIN_SALT_BYTES = 16
        /**
         * Used to decide whether a stored user ID is kept or replaced in getOrCreateIdentity.
         */
        private val PIN_REGEX = Regex("[A-Z2-9]{6}")
    }
}
