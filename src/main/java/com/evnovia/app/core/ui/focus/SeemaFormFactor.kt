package com.evnovia.app.core.ui.focus

/**
 * Form factor of the current layout. Tablet/landscape and TV use a left navigation rail.
 */
enum class SeemaFormFactor {
    PhonePortrait,
    TabletOrLandscape,
    AndroidTv;

    /**
     * True for every value except PhonePortrait.
     */
    val usesNavigationRail: Boolean
        get() = this == TabletOrLandscape || this == AndroidTv
}
