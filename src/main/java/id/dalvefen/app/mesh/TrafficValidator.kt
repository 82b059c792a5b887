/*
 * Checks the text of an offline (mesh) chat: not blank, at most 15 words, and small enough that
 * its AES-GCM ciphertext fits in one mesh packet's payload.
 */
package id.dalvefen.app.mesh

object TrafficValidator {
    const val MAX_WORDS = 15

    /** AES-GCM adds a 12-byte IV and a 16-byte tag to the text inside payload_enc. */
    private const val GCM_OVERHEAD_BYTES = 28

    data class ValidationResult(
        val isValid: Boolean,
        val wordCount: Int,
        val errorMessage: String? = null,
    )

    fun validateCustomOfflineChat(text: String): ValidationResult {
        val clean = text.trim()
        val wordCount = if (clean.isEmpty()) 0 else clean.split(Regex("\\s+")).size
        val error = when {
            wordCount == 0 -> "Pesan kosong"
            wordCount > MAX_WORDS -> "Melebihi $MAX_WORDS kata!"
            clean.toByteArray(Charsets.UTF_8).size + GCM_OVERHEAD_BYTES > MeshPacketCodec.MAX_PAYLOAD_ENC_BYTES ->
                "Pesan terlalu panjang untuk satu paket mesh"
            else -> null
        }
        return ValidationResult(isValid = error == null, wordCount = wordCount, errorMessage = error)
    }
}
