package com.evnovia.app.core.navigation

import com.evnovia.app.core.merge.UnifiedMediaCard

/**
 * Launch target for details navigation. The nonce makes repeated navigations to the same
 * target distinct.
 */
data class DetailsLaunchTarget(
    val canonicalId: String,
    /** Optional card already known at launch time. */
    val initialCard: UnifiedMediaCard? = null,
    val initialSeason: Int? = null,
    val initialEpisode: Int? = null,
    /** When true, the stream resolver is opened automatically. */
    val autoOpenStreamResolver: Boolean = false,
    val launchNonce: Long = System.nanoTime(),
)
