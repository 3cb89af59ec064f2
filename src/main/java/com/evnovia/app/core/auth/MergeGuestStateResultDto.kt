/*
 * The merge result is decoded from snake_case JSON keys. Both counts fall back to 0 when absent,
 * but profile_id has no default, so a payload without it fails to decode.
 */
package com.evnovia.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MergeGuestStateResultDto(
    @SerialName("profile_id") val profileId: String,
    @SerialName("merged_history_count") val mergedHistoryCount: Int = 0,
    @SerialName("merged_library_count") val mergedLibraryCount: Int = 0,
)
