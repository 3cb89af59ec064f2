/*
 * Holds the corner radii for one named scale and builds a rounded shape from each on every read.
 * Three preset scales exist, and resolve picks one from a key that may be null or loosely written.
 */
package com.evnovia.app.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class SeemaShapes(
    val scaleKey: String,
    val cardRadius: Dp,
    val buttonRadius: Dp,
    val pillRadius: Dp,
) {
    val cardShape: RoundedCornerShape get() = RoundedCornerShape(cardRadius)
    val buttonShape: RoundedCornerShape get() = RoundedCornerShape(buttonRadius)
    val pillShape: RoundedCornerShape get() = RoundedCornerShape(pillRadius)

    companion object {
        val SHARP = SeemaShapes(scaleKey = "sharp", cardRadius = 4.dp, buttonRadius = 4.dp, pillRadius = 4.dp)
        // The 999.dp pill radius is larger than typical component heights, so the rounded shape
        // scales it down to fully round ends.
        val BALANCED = SeemaShapes(scaleKey = "balanced", cardRadius = 12.dp, buttonRadius = 10.dp, pillRadius = 999.dp)
        val SOFT = SeemaShapes(scaleKey = "soft", cardRadius = 18.dp, buttonRadius = 14.dp, pillRadius = 999.dp)

        // A key such as " Soft " gives SOFT; unknown, blank or null keys give BALANCED.
        fun resolve(scaleKey: String?): SeemaShapes =
            when (scaleKey?.trim()?.lowercase()) {
                "sharp" -> SHARP
                "soft" -> SOFT
                else -> BALANCED
            }
    }
}
