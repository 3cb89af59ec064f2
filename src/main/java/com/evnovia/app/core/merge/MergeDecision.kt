/*
 * Three merge outcomes: merge automatically, verify secondarily, or keep distinct.
 */
package com.evnovia.app.core.merge

enum class MergeDecision { AUTO_MERGE, VERIFY_SECONDARY, DISTINCT }
