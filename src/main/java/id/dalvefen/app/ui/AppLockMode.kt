package id.dalvefen.app.ui

/**
 * Three-state gate: [UNLOCKED], [LOCKED] and [DECOY].
 */
enum class AppLockMode { UNLOCKED, LOCKED, DECOY }
