/*
 * Provider health states, each paired with its lowercase wire string.
 */
package com.evnovia.app.core.provider.net

enum class ProviderHealthStatus(val wireValue: String) {
    OK("ok"),
    SLOW("slow"),
    DOWN("down"),
    UNKNOWN("unknown"),
}
