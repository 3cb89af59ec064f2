package com.evnovia.app.core.player.state

/** Chapter or timeline marker used for skip intro / auto-next orchestration. */
data class SkipSegment(
    val type: SkipSegmentType,
    val startMs: Long,
    val endMs: Long,
    val source: String,
)
