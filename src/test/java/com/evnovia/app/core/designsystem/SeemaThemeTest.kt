/*
 * Tests the design system's theme. SeemaThemePresets.resolve and buildSeemaColors turn
 * AppThemeSettingsDto into a colour set, SeemaWcagSolver measures contrast ratios and solves an
 * accent until it meets a target, hex parsing refuses malformed input, and SeemaTheme hands
 * strings, colours and layout direction to its content through composition locals. The last test
 * switches a language state and checks that the provided values follow it on recomposition.
 */
package com.evnovia.app.core.designsystem

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.LayoutDirection
import com.evnovia.app.core.bootstrap.AppThemeSettingsDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** presets from the bootstrap theme settings, WCAG contrast solving, and the theme itself. */
@RunWith(RobolectricTestRunner::class)
class SeemaThemeTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun presetsResolveFromBootstrapThemeSettings() {
        // Preset keys are trimmed and compared ignoring case, and null or an unknown key gives
        // SEEMA_MIDNIGHT.
        assertSame(SeemaThemePresets.DRACULA, SeemaThemePresets.resolve(" Dracula "))
        assertSame(SeemaThemePresets.SEEMA_MIDNIGHT, SeemaThemePresets.resolve(null))
        assertSame(SeemaThemePresets.SEEMA_MIDNIGHT, SeemaThemePresets.resolve("neon"))

        // Blank accents fall back to the preset's own pair (gold accent, red secondary here).
        val gold = buildSeemaColors(AppThemeSettingsDto(preset = "cinema_gold", accentColor = "", secondaryColor = ""))
        assertEquals("cinema_gold", gold.presetKey)
        assertEquals("Cinema Gold", gold.presetLabelEn)
        assertEquals(SeemaWcagSolver.hexToColor("#09090B"), gold.canvas)
        assertEquals(SeemaWcagSolver.hexToColor("#181612"), gold.elevated)
        assertEquals("#F5B700", gold.accentResolution.originalHex)
        assertEquals("#E50914", gold.secondaryResolution.originalHex)
        // The colours used are the solver's fill and foreground, not the original hex.
        assertEquals(SeemaWcagSolver.hexToColor(gold.accentResolution.fill), gold.accent)
        assertEquals(SeemaWcagSolver.hexToColor(gold.accentResolution.foreground), gold.onAccent)

        // A mid-grey remote accent (under 4.5 with white and with near-black) is solved to a fill that meets AA with its foreground.
        val grey = buildSeemaColors(AppThemeSettingsDto(accentColor = "#777777"))
        assertTrue(grey.accentResolution.adjusted)
        assertTrue(grey.accentResolution.ratio >= 4.5)
        // Shapes resolve the same way: trimmed, case ignored, and unknown names give BALANCED.
        assertEquals(SeemaShapes.SOFT, SeemaShapes.resolve(" SOFT "))
        assertEquals(SeemaShapes.BALANCED, SeemaShapes.resolve("round"))
    }

    @Test
    fun wcagSolverMeetsContrastTargets() {
        // White against black gives the 21:1 maximum, a colour against itself gives 1:1 regardless
        // of hex case, and the ratio is the same in either order.
        assertEquals(21.0, SeemaWcagSolver.contrastRatio("#FFFFFF", "#000000"), 1e-9)
        assertEquals(1.0, SeemaWcagSolver.contrastRatio("#E50914", "#e50914"), 1e-9)
        assertEquals(SeemaWcagSolver.contrastRatio("#112233", "#FFFFFF"), SeemaWcagSolver.contrastRatio("#FFFFFF", "#112233"), 1e-12)

        // Seven colours, light, dark and saturated, are each solved for AA (4.5) and AAA (7.0).
        listOf("#777777", "#AAAAAA", "#808000", "#2563EB", "#F5B700", "#BD93F9", "#3A3A3A").forEach { hex ->
            listOf(4.5, 7.0).forEach { target ->
                val r = SeemaWcagSolver.resolveAccessibleAccent(hex, target)
                val measured = SeemaWcagSolver.contrastRatio(r.fill, r.foreground)
                assertTrue("$hex at $target gave $measured", measured >= target)
                // The foreground is always one of the two fixed colours, never a computed one.
                assertTrue(r.foreground == SeemaWcagSolver.WCAG_WHITE || r.foreground == SeemaWcagSolver.WCAG_DARK)
                // adjusted is true exactly when the fill differs from the original hex.
                assertEquals(r.fill != r.originalHex, r.adjusted)
                // The grade follows the measured ratio, not the target, so a colour solved for 4.5
                // can still be graded AAA.
                assertEquals(if (measured >= 7.0) SeemaWcagSolver.WcagGrade.AAA else SeemaWcagSolver.WcagGrade.AA, r.grade)
            }
        }
        // A colour that already passes is kept as it is, normalised to upper case.
        val kept = SeemaWcagSolver.resolveAccessibleAccent(" #0b0b0c ")
        assertFalse(kept.adjusted)
        assertEquals("#0B0B0C", kept.fill)
        assertEquals(SeemaWcagSolver.WCAG_WHITE, kept.foreground)
    }

    @Test
    fun malformedHexIsRejectedOrReplaced() {
        // Three digits, no '#', non-hex digits, seven digits, and an empty string.
        listOf("#FFF", "FFFFFF", "#GGGGGG", "#FFFFFFF", "").forEach { bad ->
            assertFalse(bad, SeemaWcagSolver.isValidHexColor(bad))
            assertThrows(IllegalArgumentException::class.java) { SeemaWcagSolver.parseHexColor(bad) }
        }
        // Parsing ignores letter case: "#12abEF" gives the components 0x12, 0xAB and 0xEF.
        assertEquals(SeemaWcagSolver.RgbColor(0x12, 0xAB, 0xEF), SeemaWcagSolver.parseHexColor("#12abEF"))
        // An invalid hex falls back to DEFAULT_FALLBACK_ACCENT instead of throwing.
        assertEquals(SeemaWcagSolver.hexToColor(SeemaWcagSolver.DEFAULT_FALLBACK_ACCENT), SeemaWcagSolver.hexToColor("red"))
        // The solver replaces an invalid input with the fallback accent before solving, so the
        // fallback is what it reports as original.
        assertEquals(SeemaWcagSolver.DEFAULT_FALLBACK_ACCENT, SeemaWcagSolver.resolveAccessibleAccent("#abc").originalHex)
        // When the fallback is invalid too there is nothing left to use, so hexToColor throws.
        assertThrows(IllegalArgumentException::class.java) { SeemaWcagSolver.hexToColor("bad", fallback = "worse") }
    }

    @Test
    fun themeProvidesStringsAndLayoutDirectionOfTheLanguage() {
        // Held in compose state, so changing it later recomposes the theme.
        var language by mutableStateOf(SeemaLanguage.AR)
        // Written from inside the composition, so it always holds the direction last provided.
        var direction: LayoutDirection? = null
        compose.setContent {
            SeemaTheme(remoteTheme = AppThemeSettingsDto(preset = "dracula"), language = language) {
                direction = LocalLayoutDirection.current
                Text(LocalSeemaStrings.current.tabHome, color = LocalSeemaColors.current.textPrimary)
            }
        }
        compose.onNodeWithText(ArabicSeemaStrings.tabHome).assertIsDisplayed()
        assertEquals(LayoutDirection.Rtl, direction)

        // After the switch, the recomposed content shows English strings in left-to-right order.
        language = SeemaLanguage.EN
        compose.onNodeWithText("Home").assertIsDisplayed()
        assertEquals(LayoutDirection.Ltr, direction)
    }
}
