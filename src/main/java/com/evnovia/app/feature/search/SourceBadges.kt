/*
 * Draws the pill badges of a search result card: a confidence percentage, the number of source
 * bindings on the card, and up to four source names. Each badge is a clipped Box with the same
 * pill shape and padding. The first two use a translucent tinted fill with text in the matching
 * colour; the name pills use the surface colour with a thin border. The content is an extension on
 * FlowRowScope, so it has to be invoked inside a FlowRow, which lays out and wraps the pills.
 */
package com.evnovia.app.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.designsystem.SeemaColors
import com.evnovia.app.core.designsystem.SeemaShapes
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.isolateLtr
import com.evnovia.app.core.designsystem.tabularNums
import com.evnovia.app.core.merge.UnifiedMediaCard

/* ------------------------------------------------------------------ */
/* Module-level helpers                                            */
/* ------------------------------------------------------------------ */

/**
 * Confidence, binding-count and source-name badges of a search result card.
 */
internal class SourceBadges(
    private val shapes: SeemaShapes,
    private val colors: SeemaColors,
    private val sourceNames: List<String>,
    private val strings: SeemaStrings,
    private val confidencePct: Int,
    private val card: UnifiedMediaCard,
) {
    /**
     * As an operator extension on FlowRowScope, this can be called only where a FlowRowScope
     * receiver is in scope, such as a FlowRow content lambda. It emits the badges in a fixed
     * order: confidence first, then binding count, then names.
     */
    @Composable
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    operator fun FlowRowScope.invoke() {
        // Localised prefix followed by the percentage; only the number is
        // bidi-isolated, and `tabularNums` keeps its digits column-aligned.
        Box(
            modifier = Modifier
                .clip(shapes.pillShape)
                .background(colors.success.copy(alpha = 0.18f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
        ) {
            // confidencePct is shown exactly as given, with no clamping. For example, 87 renders
            // as the label, a space, and an isolated "87%".
            Text(
                text = "${strings.quickSearchConfidenceLabel} ${isolateLtr("$confidencePct%")}",
                color = colors.success,
                style = MaterialTheme.typography.labelSmall.tabularNums(),
            )
        }
        // Binding count followed by its label; only the digit run is isolated.
        Box(
            modifier = Modifier
                .clip(shapes.pillShape)
                .background(colors.accent.copy(alpha = 0.18f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
        ) {
            // The count comes from card.sourceBindings, not from sourceNames, so it can differ
            // from the number of name pills. An empty binding list shows 0.
            Text(
                text = "${isolateLtr(card.sourceBindings.size.toString())} " +
                    strings.quickSearchBindingsLabel,
                color = colors.accent,
                style = MaterialTheme.typography.labelSmall.tabularNums(),
            )
        }
        // Up to four source names, each isolated as LTR.
        sourceNames.take(4).forEach { srcName ->
            Box(
                modifier = Modifier
                    .clip(shapes.pillShape)
                    .background(colors.surface)
                    .border(0.5.dp, colors.border, shapes.pillShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) {
                // Names past the fourth are dropped with no overflow marker. Name pills use plain
                // labelSmall without tabularNums, in textSecondary colour.
                Text(
                    text = isolateLtr(srcName),
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
