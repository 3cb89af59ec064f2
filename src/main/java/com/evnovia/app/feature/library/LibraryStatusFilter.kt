/*
 * Library status tabs; HISTORY switches to watch history and matches no saved item.
 */
package com.evnovia.app.feature.library

enum class LibraryStatusFilter {
    ALL,
    FAVORITES,
    WATCHING,
    PLAN_TO_WATCH,
    COMPLETED,
    ON_HOLD,
    HISTORY,
}
