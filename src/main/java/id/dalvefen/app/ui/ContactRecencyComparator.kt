/*
 * Sorts contacts by their latest message, looked up in the map by userId.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.MessageEntity

// Most recent activity first; a contact without messages counts from when it was added.
class ContactRecencyComparator(
    private val recentMessages: Map<String, MessageEntity>,
) : Comparator<ContactEntity> {
  /**
   * The arguments are swapped for descending order: with o1 at 200 and o2 at 100,
   * compareValues(100, 200) is negative, so o1 sorts first.
   */
  override fun compare(o1: ContactEntity, o2: ContactEntity): Int = compareValues(
        recentMessages[o2.userId]?.timestamp ?: o2.addedAt,
        recentMessages[o1.userId]?.timestamp ?: o1.addedAt,
    )
}
