/*
 * Drops emergency feed messages that belong to hidden chats, but only in decoy mode.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.MessageEntity

/** Feed Mode Darurat; pada mode DECOY pesan dengan chatId ∈ hiddenIdSet dikeluarkan. */
internal fun filterEmergencyFeed(
    feed: List<MessageEntity>,
    appLockMode: AppLockMode,
    hiddenIdSet: Set<String>,
): List<MessageEntity> {
    if (appLockMode != AppLockMode.DECOY) return feed
    // The chatId match is exact and case-sensitive.
    return feed.filter { it.chatId !in hiddenIdSet }
}
