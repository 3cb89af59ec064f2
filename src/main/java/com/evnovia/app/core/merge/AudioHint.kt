/*
 * Enumerates two audio variants, each paired with its lowercase wire string.
 */
package com.evnovia.app.core.merge

enum class AudioHint(val wireValue: String) {
    DUBBED("dubbed"),
    SUBBED("subbed")
}
