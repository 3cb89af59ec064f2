/*
 * Holds five similarity values and a nullable hard-veto string.
 */
package com.evnovia.app.core.merge

data class EntityMatchSignals(
    val titleSim: Double,
    val yearSim: Double,
    val typeSim: Double,
    val visualOrMetaSim: Double,
    val ratingSim: Double,
    val hardVeto: String?
)
