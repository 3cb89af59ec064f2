package com.evnovia.app.core.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.ui.focus.seemaFocusable

// Bottom navigation bar: one focusable button per tab, with click and long-press handling.
@Composable
private fun SeemaBottomNavigationBar(
    selectedTab: SeemaTab,
    onSelectTab: (SeemaTab) -> Unit,
    onLongPressTab: (SeemaTab) -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .border(1.dp, colors.border)
            .navigationBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Builds one button per SeemaTab entry, in declaration order. Adding an entry adds a
        // button and narrows every button's share.
        SeemaTab.entries.forEach { tab ->
            val selected = tab == selectedTab
            val pillShape = shapes.buttonShape
            // Focus handling comes before clip, so whatever it draws or scales is not cut to the
            // pill. The background comes after clip, so the selected tint fills only the pill
            // shape. weight(1f) gives every tab an equal share of the row width.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .seemaFocusable(
                        shape = pillShape,
                        focusScale = 1.02f,
                        onClick = { onSelectTab(tab) },
                        onLongClick = { onLongPressTab(tab) },
                    )
                    .clip(pillShape)
                    .background(if (selected) colors.accent.copy(alpha = 0.16f) else colors.surface)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The icon's description and the visible text both come from tab.label.
                Icon(
                    imageVector = tab.icon,
                    contentDescription = tab.label(strings),
                    tint = if (selected) colors.accent else colors.textSecondary,
                    modifier = Modifier.size(22.dp),
                )
                // A single line with an ellipsis keeps all buttons the same height when a label is
                // too long for its share of the width.
                Text(
                    text = tab.label(strings),
                    color = if (selected) colors.textPrimary else colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
