/*
 * One pulled story with base64 ciphertext and optional base64 media.
 */
package id.dalvefen.app.network

data class PulledStoryDto(
    val storyId: String,
    val senderId: String,
    val ciphertextB64: String,
    val mediaB64: String?,
    val mediaMime: String?,
    val createdAt: Double
)
