/*
 * Passes one fixed, readable search-failure text to the result callback.
 */
package id.dalvefen.app.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.notifySearchFailed(onResult: (String) -> Unit) {
    onResult("Pencarian gagal. Periksa koneksi internet lalu coba lagi.")
}
