package id.dalvefen.app.network

/**
 * Result of a relay health check.
 */
data class RelayHealthResult(
    val reachable: Boolean,
    val latencyMs: Long,
    val registeredUsers: Int,
    val queuedMessages: Int,
    val errorMessage: String? = null
)
