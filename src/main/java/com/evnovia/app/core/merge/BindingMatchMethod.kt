/*
 * Lists the ways a binding can be matched, each with a wire string and a rank from 5 down to 0.
 */
package com.evnovia.app.core.merge

enum class BindingMatchMethod(val wireValue: String, val rank: Int) {
    MANUAL_ADMIN("manual_admin", 5),
    TMDB_ID("tmdb_id", 4),
    IMDB_ID("imdb_id", 3),
    POSTER_HASH("poster_hash", 2),
    FUZZY_VERIFIED("fuzzy_verified", 1),
    NONE("none", 0);

    companion object {
        /**
         * Trims and compares case-insensitively, so " TMDB_ID " maps to TMDB_ID; null or
         * unrecognized input falls back to FUZZY_VERIFIED rather than NONE.
         */
        fun fromWire(raw: String?): BindingMatchMethod {
            val trimmed = raw?.trim()
            return entries.firstOrNull { it.wireValue.equals(trimmed, ignoreCase = true) }
                ?: FUZZY_VERIFIED
        }
    }
}
