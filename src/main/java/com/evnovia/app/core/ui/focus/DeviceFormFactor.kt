package com.evnovia.app.core.ui.focus

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * TV is checked before width, so a wide TV never maps to TabletOrLandscape. For example, 600dp
 * maps to tablet and 599dp maps to phone.
 */
fun resolveFormFactor(isTv: Boolean, widthDp: Int): SeemaFormFactor = when {
    isTv -> SeemaFormFactor.AndroidTv
    widthDp >= 600 -> SeemaFormFactor.TabletOrLandscape
    else -> SeemaFormFactor.PhonePortrait
}

/** A device counts as TV when it runs in television UI mode or declares the leanback feature. */
fun detectAndroidTv(context: Context): Boolean {
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    val isTvMode = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    val hasLeanback = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    return isTvMode || hasLeanback
}
