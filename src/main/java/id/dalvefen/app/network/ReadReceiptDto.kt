/*
 * One entry of a pull response's readReceipts, pairing a message with its reader.
 */
package id.dalvefen.app.network

data class ReadReceiptDto(
    val msgId: String,
    val readerId: String
)
