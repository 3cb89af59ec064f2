package com.evnovia.app.core.designsystem

import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** J03: both string tables, chosen by language, with RTL for Arabic. */
class SeemaStringsTest {

    @Test
    fun bothTablesAreCompleteAndServedByLanguage() {
        assertSame(ArabicSeemaStrings, SeemaStrings.forLanguage(SeemaLanguage.AR))
        assertSame(SeemaStrings.ENGLISH, SeemaStrings.forLanguage(SeemaLanguage.EN))
        SeemaLanguage.entries.forEach { assertEquals(it, SeemaStrings.forLanguage(it).language) }

        val keys = SeemaStrings::class.java.methods.filter { it.parameterCount == 0 && it.returnType == String::class.java }
        assertTrue(keys.size > 300)
        var differing = 0
        keys.forEach { key ->
            val ar = key.invoke(ArabicSeemaStrings) as String
            val en = key.invoke(SeemaStrings.ENGLISH) as String
            assertTrue("blank ar ${key.name}", ar.isNotBlank())
            assertTrue("blank en ${key.name}", en.isNotBlank())
            if (ar != en) differing++
        }
        // The Arabic table is a translation, not a copy of the English one.
        assertTrue(differing > keys.size * 9 / 10)
        assertTrue(ArabicSeemaStrings.tabHome.any { it in '\u0600'..'\u06FF' })
        assertEquals("Home", SeemaStrings.ENGLISH.tabHome)
    }

    @Test
    fun arabicIsRightToLeftAndCodesResolve() {
        assertEquals(LayoutDirection.Rtl, SeemaLanguage.AR.layoutDirection)
        assertEquals(LayoutDirection.Ltr, SeemaLanguage.EN.layoutDirection)
        assertEquals(SeemaLanguage.EN, SeemaLanguage.fromCode(" EN "))
        assertEquals(SeemaLanguage.AR, SeemaLanguage.fromCode("ar"))
        assertEquals(SeemaLanguage.AR, SeemaLanguage.fromCode(null))
        assertEquals(SeemaLanguage.AR, SeemaLanguage.fromCode("fr"))
        assertNotEquals(ArabicSeemaStrings.seasonLabelPrefix, SeemaStrings.ENGLISH.seasonLabelPrefix)
    }
}
