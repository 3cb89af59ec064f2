/*
 * Points to a season and episode, optionally with the episode itself, plus whether it resumes.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.merge.UnifiedEpisode

data class ResumeTarget(
    val seasonNumber: Int? = null,
    val episodeNumber: Int? = null,
    val episode: UnifiedEpisode? = null,
    val isResume: Boolean = false,
)
