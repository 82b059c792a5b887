/*
 * Immutable snapshot of a connection test and its results. Its defaults describe an untested
 * state, and since every field is a val, updates go through copy().
 */
package id.dalvefen.app.ui

/**
 * The defaults stand for "no test run yet": checked stays false until runOnlineConnectionTest
 * finishes, so the UI can tell an empty state from a failed test.
 */
data class OnlineConnectionTestState(
    val testing: Boolean = false,
    val checked: Boolean = false,
    val internetActive: Boolean = false,
    val relayReachable: Boolean = false,
    val registeredOnRelay: Boolean = false,
    val latencyMs: Long = 0,
    val registeredUsers: Int = 0,
    val queuedMessages: Int = 0,
    val summary: String = "Belum diuji"
)
