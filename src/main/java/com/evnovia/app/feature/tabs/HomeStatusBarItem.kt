/*
 * Builds the home feed header row: the brand text, a plan chip chosen from the VIP entitlement and
 * the auth state, a TV chip on TV devices, and a refresh button at the far end. Every input
 * arrives through constructor vals and is only read during composition, so what the header shows
 * is fixed by the values passed in when the item is built. The refresh button hands its click
 * straight to onRefreshAll and keeps no state of its own. Colors, shapes and strings come from the
 * injected objects; only the typography is read from MaterialTheme.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.SeemaBootstrapConfig
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.seemaFocusable

/**
 * Renders the header item of the home feed: brand name, plan status chips and a refresh-all
 * button. Content() extends LazyItemScope, so it can only be called from inside a lazy list item.
 */
internal class HomeStatusBarItem(
    private val strings: SeemaStrings,
    private val colors: SeemaColors,
    private val config: SeemaBootstrapConfig,
    private val authState: SeemaAuthState,
    private val device: SeemaDeviceContext,
    private val shapes: SeemaShapes,
    private val onRefreshAll: () -> Unit,
) {
    /**
     * Content is a member extension, so a caller needs both the item instance and a LazyItemScope,
     * for example with(item) { Content() } inside a lazy list item block. The body itself never
     * uses the scope.
     */
    @Composable
    fun LazyItemScope.Content() {
                                                // The 10dp spacing and Start alignment apply to the
                                                // column's direct children; the header row inside
                                                // sets its own full width.
                                                Column(
                                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                                    horizontalAlignment = Alignment.Start,
                                                ) {
                                                    // SpaceBetween pins the brand and chips to the start
                                                    // and the refresh button to the end of the full
                                                    // width.
                                                    Row(
                                                        modifier = Modifier.fillMaxWidth(),
                                                        horizontalArrangement = Arrangement.SpaceBetween,
                                                        verticalAlignment = Alignment.CenterVertically,
                                                    ) {
                                                        // Grouping the brand and chips in one inner row
                                                        // makes the outer SpaceBetween treat them as a
                                                        // single block with fixed 10dp gaps. Extra width
                                                        // then goes between this group and the refresh
                                                        // button, not between the chips. Because Row follows
                                                        // the layout direction, in a right-to-left layout
                                                        // this group sits on the right and the button on the
                                                        // left.
                                                        Row(
                                                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                                                            verticalAlignment = Alignment.CenterVertically,
                                                        ) {
                                                            // The brand text comes from the injected strings, so
                                                            // it follows whatever string set the caller passes
                                                            // in.
                                                            Text(
                                                                text = strings.brandName,
                                                                color = colors.textPrimary,
                                                                style = MaterialTheme.typography.headlineMedium,
                                                            )
                                                            // Traced cases: a VIP user in a guest session gets
                                                            // the VIP badge; a non-VIP user who is Authenticated
                                                            // gets the free-plan badge; a non-VIP user in any
                                                            // other auth state gets the guest badge.
                                                            HomeStatusChip(
                                                                text = when {
                                                                    // VIP is checked first, so a VIP user gets the VIP
                                                                    // badge whether or not they are authenticated. Any
                                                                    // auth state other than Authenticated falls through
                                                                    // to the guest badge.
                                                                    config.entitlements.isVip -> strings.vipActiveBadge
                                                                    // The `is` test matches any Authenticated instance,
                                                                    // whatever data it carries.
                                                                    authState is SeemaAuthState.Authenticated -> strings.freePlanBadge
                                                                    else -> strings.guestModeBadge
                                                                },
                                                                containerColor = if (config.entitlements.isVip) {
                                                                    // A 20% tint of the same secondary color used for
                                                                    // the text keeps the VIP chip's fill and label in
                                                                    // one hue.
                                                                    colors.secondary.copy(alpha = 0.2f)
                                                                } else {
                                                                    // Free-plan and guest chips share this fill and the
                                                                    // textSecondary label below, so the badge text is
                                                                    // the only thing that tells them apart.
                                                                    colors.elevated
                                                                },
                                                                contentColor = if (config.entitlements.isVip) {
                                                                    colors.secondary
                                                                } else {
                                                                    colors.textSecondary
                                                                },
                                                            )
                                                            // The TV indicator is added only on TV devices,
                                                            // after the plan chip.
                                                            if (device.isTv) {
                                                                // The TV chip fills with the accent color at 16%
                                                                // alpha and draws its label in full accent,
                                                                // following the same tint-and-label pattern as the
                                                                // VIP chip.
                                                                HomeStatusChip(
                                                                    text = strings.tvModeIndicator,
                                                                    containerColor = colors.accent.copy(alpha = 0.16f),
                                                                    contentColor = colors.accent,
                                                                )
                                                            }
                                                        }
                                                        // The refresh button sits in its own row with 8dp
                                                        // spacing, separate from the 10dp gaps of the brand
                                                        // group.
                                                        Row(
                                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                            verticalAlignment = Alignment.CenterVertically,
                                                        ) {
                                                            // Modifier order matters here. seemaFocusable comes
                                                            // first, so it wraps the whole padded button, and it
                                                            // gets the same buttonShape as the clip and border.
                                                            // clip comes before background so the fill follows
                                                            // the shape. border comes after background so it is
                                                            // drawn over the fill. padding comes last so the
                                                            // 12/8 dp inset lies inside the border.
                                                            Box(
                                                                modifier = Modifier
                                                                    .seemaFocusable(
                                                                        shape = shapes.buttonShape,
                                                                        onClick = onRefreshAll,
                                                                    )
                                                                    .clip(shapes.buttonShape)
                                                                    .background(colors.elevated)
                                                                    .border(1.dp, colors.border, shapes.buttonShape)
                                                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                                            ) {
                                                                // The icon and label sit 6dp apart and are centered
                                                                // vertically, so the 16dp icon lines up with the
                                                                // middle of the labelMedium text.
                                                                Row(
                                                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                                                    verticalAlignment = Alignment.CenterVertically,
                                                                ) {
                                                                    // The icon's contentDescription is the same refresh
                                                                    // string shown in the Text beside it.
                                                                    Icon(
                                                                        imageVector = Icons.Rounded.Refresh,
                                                                        contentDescription = strings.refresh,
                                                                        modifier = Modifier.size(16.dp),
                                                                        tint = colors.textPrimary,
                                                                    )
                                                                    // The click is handled by the enclosing Box, so the
                                                                    // icon and this label have no click handling of
                                                                    // their own. A press anywhere in the padded button
                                                                    // calls onRefreshAll.
                                                                    Text(
                                                                        text = strings.refresh,
                                                                        color = colors.textPrimary,
                                                                        style = MaterialTheme.typography.labelMedium,
                                                                    )
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
    }
}
