/*
 * One entry of a pull response's messages list: base64 ciphertext plus optional media and group.
 */
package id.dalvefen.app.network

data class PulledMessageDto(
    val msgId: String,
    val senderId: String,
    val targetId: String,
    val groupId: String?,
    val kind: String,
    val ciphertextB64: String,
    val mediaB64: String?,
    val mediaMime: String?,
    val createdAt: Double
)
