/*
 * Serializable record of one named person; every other field is optional, and role defaults to
 * "cast".
 */
package com.evnovia.app.core.provider.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderCastMember(
    val id: Int? = null,
    val name: String,
    val character: String? = null,
    val profileUrl: String? = null,
    val role: String = "cast"
)
