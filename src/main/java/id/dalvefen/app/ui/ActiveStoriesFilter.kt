/*
 * Selects the stories to display for the current app lock mode, removing stories from hidden
 * senders only in decoy mode.
 */
package id.dalvefen.app.ui

import id.dalvefen.app.data.local.StoryEntity

/** Story aktif; pada mode DECOY story dari pengirim di hiddenIdSet dikeluarkan. */
internal fun filterActiveStories(
    stories: List<StoryEntity>,
    appLockMode: AppLockMode,
    hiddenIdSet: Set<String>,
): List<StoryEntity> {
    // Non-decoy modes return the input list itself.
    if (appLockMode != AppLockMode.DECOY) return stories
    return stories.filter { it.senderId !in hiddenIdSet }
}
