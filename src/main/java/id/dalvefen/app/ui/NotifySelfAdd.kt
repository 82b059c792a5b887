/*
 * Passes one fixed text to the callback refusing to add your own PIN.
 */
package id.dalvefen.app.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.notifySelfAdd(onResult: (String) -> Unit) {
    onResult("Tidak bisa menambahkan PIN Anda sendiri sebagai teman")
}
