/*
 * Media type choices for the library screen, each checked by LibraryFilterLogic.matchesMedia.
 */
package com.evnovia.app.feature.library

enum class LibraryMediaFilter {
    ALL,
    MOVIE,
    TV,
    ANIME,
}
