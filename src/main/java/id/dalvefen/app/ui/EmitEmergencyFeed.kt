/*
 * Forwards the database's observed emergency feed, up to the given limit, into this collector.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.MessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<MessageEntity>>.emitEmergencyFeed(viewModel: DalveFenViewModel, limit: Int) {
    emitAll(viewModel.db.messageDao().observeEmergencyFeed(limit))
}
