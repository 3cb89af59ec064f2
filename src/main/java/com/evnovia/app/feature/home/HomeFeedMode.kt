/*
 * Declares the two modes the home feed can be set to.
 */
package com.evnovia.app.feature.home

enum class HomeFeedMode {
    PLUGIN_NATIVE,
    UNIFIED_SDUI,
}
