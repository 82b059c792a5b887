/*
 * Wraps another contact comparator and breaks its ties by display name, ignoring case.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.ContactEntity

class ContactNameComparator(
    private val previous: Comparator<ContactEntity>,
) : Comparator<ContactEntity> {
  override fun compare(o1: ContactEntity, o2: ContactEntity): Int {
        var result = previous.compare(o1, o2)

        // Only a tie reaches this step, so "bob" and "Alice" compare as alice before bob; names
        // equal after lowercasing stay at 0.
        if (result == 0) {
            result = compareValues(
                o1.displayName.lowercase(),
                o2.displayName.lowercase()
            )
        }

        return result
    }
}
