/*
 * Serializable cloud account snapshot holding a user profile with its watch history, library
 * items, search history and optional preferences.
 */
package com.evnovia.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field except profile has a default, so JSON that omits those keys still decodes.
 */
@Serializable
data class CloudAccountSnapshotDto(
    val profile: UserProfileDto,
    @SerialName("watch_history")
    val watchHistory: List<GuestHistoryItemDto> = emptyList(),
    @SerialName("library_items")
    val libraryItems: List<GuestLibraryItemDto> = emptyList(),
    @SerialName("search_history")
    val searchHistory: List<String> = emptyList(),
    val preferences: CloudAccountPreferencesDto? = null,
)
