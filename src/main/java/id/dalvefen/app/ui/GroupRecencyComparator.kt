/*
 * Sorts groups by their latest message, looked up in the map by groupId.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.GroupEntity
import id.dalvefen.app.data.local.MessageEntity

// Most recent activity first; a group without messages counts from when it was created.
class GroupRecencyComparator(
    private val recentMessages: Map<String, MessageEntity>,
) : Comparator<GroupEntity> {
  /**
   * The arguments are swapped for descending order: with o1 at 300 and o2 at 50, compareValues(50,
   * 300) is negative, which places o1 first.
   */
  override fun compare(o1: GroupEntity, o2: GroupEntity): Int = compareValues(
        recentMessages[o2.groupId]?.timestamp ?: o2.createdAt,
        recentMessages[o1.groupId]?.timestamp ?: o1.createdAt,
    )
}
