package id.dalvefen.app.data.local

/** What an entered app-lock PIN opens: the real app, the decoy view, or nothing. */
enum class AppLockPinResult { MAIN, DECOY, REJECTED }
