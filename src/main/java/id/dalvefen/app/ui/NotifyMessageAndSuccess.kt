/*
 * Reports the message to the callback first, then calls the success callback.
 */
package id.dalvefen.app.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.notifyMessageAndSuccess(onResult: (String) -> Unit, message: String, onSuccess: () -> Unit) {
    onResult(message)
    onSuccess()
}
