/*
 * Decodes a binding-failure report result made of status flags and a failure count.
 */
package com.evnovia.app.core.provider.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as false or zero.
 */
@Serializable
internal data class ReportBindingFailureDto(
    val found: Boolean = false,
    @SerialName("fail_count") val failCount: Int = 0,
    val expired: Boolean = false,
    @SerialName("protected") val isProtected: Boolean = false,
    val debounced: Boolean = false,
)
