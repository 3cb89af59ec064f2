/*
 * Holds a member list plus a cluster-level match method and maximum confidence.
 */
package com.evnovia.app.core.merge

data class EntityCluster(
    val members: List<ClusteredEntityMember>,
    val bestMatchMethod: BindingMatchMethod,
    val maxConfidence: Double
)
