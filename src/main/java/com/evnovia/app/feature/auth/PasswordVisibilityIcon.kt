/*
 * Draws a 20 dp eye icon and chooses its image and its English or Arabic accessibility label from
 * a password field's visibility state.
 */
package com.evnovia.app.feature.auth

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun passwordVisibilityIcon(isArabic: Boolean, passwordVisible: MutableState<Boolean>) {
    Icon(
        imageVector = if (passwordVisible.value) {
            Icons.Rounded.VisibilityOff
        } else {
            Icons.Rounded.Visibility
        },
        contentDescription = when {
            // Branches are checked in order, so the visible-and-Arabic case has to come before the
            // plain visible case.
            passwordVisible.value && isArabic -> "إخفاء كلمة المرور"
            passwordVisible.value -> "Hide password"
            isArabic -> "إظهار كلمة المرور"
            else -> "Show password"
        },
        modifier = Modifier.size(20.dp),
    )
}
