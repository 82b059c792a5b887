/*
 * Forwards the given message text unchanged to the result callback.
 */
package id.dalvefen.app.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.notifyMessage(onResult: (String) -> Unit, message: String) {
    onResult(message)
}
