/*
 * Immutable description of one selectable home source, with defaults for ordering, weight, load
 * status and an optional error message.
 */
package com.evnovia.app.feature.home

data class HomeSourceOption(
    val sourceId: String,
    val internalName: String,
    val displayName: String,
    val adapterType: String,
    val isDefaultHome: Boolean = false,
    val displayOrder: Int = 100,
    val priorityWeight: Double = 1.0,
    val isLoaded: Boolean = true,
    val errorMessage: String? = null,
)
