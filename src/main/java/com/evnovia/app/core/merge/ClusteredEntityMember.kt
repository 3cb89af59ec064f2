/*
 * Pairs one prepared entity with its confidence score and match method.
 */
package com.evnovia.app.core.merge

data class ClusteredEntityMember(
    val entity: PreparedEntity,
    val confidenceScore: Double,
    val matchMethod: BindingMatchMethod
)
