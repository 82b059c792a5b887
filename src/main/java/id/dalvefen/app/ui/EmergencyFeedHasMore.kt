/*
 * Compares the feed size against the limit; a limit of zero or less always gives false.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.MessageEntity

internal fun emergencyFeedHasMore(feed: List<MessageEntity>, limit: Int): Boolean = feed.size < limit
