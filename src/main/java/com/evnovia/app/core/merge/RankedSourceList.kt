/*
 * Names one source and its entities; priorityWeight defaults to 1.0, sourceId to null.
 */
package com.evnovia.app.core.merge

data class RankedSourceList(
    val sourceKey: String,
    val sourceId: String? = null,
    val priorityWeight: Double = 1.0,
    val items: List<MergeableEntityInput>,
)
