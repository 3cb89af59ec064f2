package com.evnovia.app.core.designsystem

/** Motion tokens; [enabled] tells whether animations should run. */
data class SeemaMotion(
    val enabled: Boolean,
)
