/*
 * Compares the feed size against the total; a total of zero or less always gives false.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.MessageEntity

internal fun emergencyFeedHasMore(feed: List<MessageEntity>, total: Int): Boolean = feed.size < total
