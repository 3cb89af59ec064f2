/*
 * Values for DetailsUiState.selectedTab, which defaults to EPISODES.
 */
package com.evnovia.app.feature.details

enum class DetailsPhoneTab {
    EPISODES,
    CAST_INFO,
    RECOMMENDATIONS
}
