/*
 * Holds the form factor and TV flag, with overscan insets of 32dp horizontal and 20dp vertical on
 * TV and zero elsewhere.
 */
package com.evnovia.app.core.ui.focus

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class SeemaDeviceContext(
    val formFactor: SeemaFormFactor,
    val isTv: Boolean,
    val overscanHorizontal: Dp = if (isTv) 32.dp else 0.dp,
    val overscanVertical: Dp = if (isTv) 20.dp else 0.dp,
) {
    val bootstrapPlatform: String get() = if (isTv) "android_tv" else "android"
}
