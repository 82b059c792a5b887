/*
 * Forwards the database's observed emergency feed into this collector; the number is narrowed with
 * toInt, so 2.7 becomes 2.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.MessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<MessageEntity>>.emitEmergencyFeed(viewModel: DalveFenViewModel, value: Number) {
    val inputFlow = viewModel.db.messageDao().observeEmergencyFeed(value.toInt())
    emitAll(inputFlow)
}
