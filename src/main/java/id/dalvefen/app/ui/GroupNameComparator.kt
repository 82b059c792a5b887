/*
 * Wraps another group comparator and breaks its ties by group name, ignoring case.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.GroupEntity

class GroupNameComparator(
    private val previous: Comparator<GroupEntity>,
) : Comparator<GroupEntity> {
  override fun compare(o1: GroupEntity, o2: GroupEntity): Int {
        var result = previous.compare(o1, o2)

        // Reached only on a tie, and names that are equal after lowercasing keep the result at 0.
        if (result == 0) {
            result = compareValues(
                o1.name.lowercase(),
                o2.name.lowercase()
            )
        }

        return result
    }
}
