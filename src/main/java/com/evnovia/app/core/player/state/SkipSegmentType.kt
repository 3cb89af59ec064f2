/*
 * Lists four segment kinds: intro, recap, outro and credits.
 */
package com.evnovia.app.core.player.state

enum class SkipSegmentType {
    INTRO,
    RECAP,
    OUTRO,
    CREDITS,
}
