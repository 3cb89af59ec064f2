package com.evnovia.app.core.auth

import kotlinx.serialization.Serializable

/**
 * The account profile returned by ensure_default_profile and inside the account sync snapshot.
 */
@Serializable
data class UserProfileDto(
    val id: String,
    val name: String? = null,
)
