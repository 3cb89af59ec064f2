/*
 * Links a canonical id to a source's external URL, with optional external id, match confidence,
 * match method, failure count and expiry.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.BindingMatchMethod

data class MediaSourceBindingRecord(
    val canonicalId: String,
    val sourceId: String,
    val externalUrl: String,
    val externalId: String? = null,
    val confidenceScore: Double = 1.0,
    val matchMethod: BindingMatchMethod = BindingMatchMethod.FUZZY_VERIFIED,
    val failCount: Int = 0,
    val expiresAt: String? = null
)
