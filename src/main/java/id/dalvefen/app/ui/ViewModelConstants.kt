/*
 * Shared constants: a 75-second ping cooldown and a PIN of four to eight digits.
 */
package id.dalvefen.app.ui

internal const val PING_COOLDOWN_MS = 75_000L

internal val APP_LOCK_PIN_REGEX = Regex("\\d{4,8}")
