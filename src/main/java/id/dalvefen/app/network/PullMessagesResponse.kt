package id.dalvefen.app.network

// ---------- Response data ----------

data class PullMessagesResponse(
    val messages: List<PulledMessageDto> = emptyList(),
    val deliveredMsgIds: List<String> = emptyList(),
    val readReceipts: List<ReadReceiptDto> = emptyList()
)
