/*
 * Bundles a numeric score, the merge decision, the match method and the signals behind it.
 */
package com.evnovia.app.core.merge

data class EntityMatchScore(
    val score: Double,
    val decision: MergeDecision,
    val matchMethod: BindingMatchMethod,
    val signals: EntityMatchSignals
)
