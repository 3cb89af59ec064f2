package com.evnovia.app.core.designsystem

import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** the string table and the layout direction, chosen by language. */
class SeemaStringsTest {

    @Test
    fun theLanguageChoosesTheTableAndArabicIsRightToLeft() {
        assertSame(ArabicSeemaStrings, SeemaStrings.forLanguage(SeemaLanguage.AR))
        assertSame(SeemaStrings.ENGLISH, SeemaStrings.forLanguage(SeemaLanguage.EN))
        assertEquals(LayoutDirection.Rtl, SeemaLanguage.AR.layoutDirection)
        assertEquals(LayoutDirection.Ltr, SeemaLanguage.EN.layoutDirection)
        // Codes are read trimmed and in any case; none, or one the app lacks, is Arabic.
        assertEquals(SeemaLanguage.EN, SeemaLanguage.fromCode(" EN "))
        assertEquals(SeemaLanguage.AR, SeemaLanguage.fromCode(null))
        assertEquals(SeemaLanguage.AR, SeemaLanguage.fromCode("fr"))
    }
}
