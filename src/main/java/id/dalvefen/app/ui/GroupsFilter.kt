/*
 * Applies the decoy-mode hiding rule to a group list, matching groups by group id.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.GroupEntity

/**
 * Filter grup berdasarkan mode lock + hiddenIdSet.
 * Mode selain DECOY: semua grup ditampilkan.
 * Mode DECOY: grup dengan groupId ∈ hiddenIdSet dikeluarkan.
 */
internal fun filterGroups(
    groups: List<GroupEntity>,
    appLockMode: AppLockMode,
    hiddenIdSet: Set<String>,
): List<GroupEntity> {
    // Non-decoy modes pass the input list through as-is, not a copy.
    if (appLockMode != AppLockMode.DECOY) return groups
    // An empty hidden set keeps every group, but in a new list.
    return groups.filter { it.groupId !in hiddenIdSet }
}
