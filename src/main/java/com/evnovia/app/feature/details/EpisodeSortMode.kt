/*
 * Lists the orderings for episodes: by number, air date, watched state or title.
 */
package com.evnovia.app.feature.details

enum class EpisodeSortMode {
    EPISODE_ASC,
    EPISODE_DESC,
    AIR_DATE_NEWEST,
    AIR_DATE_OLDEST,
    UNWATCHED_FIRST,
    TITLE_ASC,
}
