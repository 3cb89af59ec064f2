/*
 * Writes each SeemaLanguage through LanguageStore under Robolectric and reads it back from
 * languageFlow, so every entry must round-trip.
 */
package com.evnovia.app.core.preferences

import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.designsystem.SeemaLanguage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageStoreTest {

    @Test
    fun chosenLanguageIsPersistedAndReadBack() = runBlocking {
        val store = LanguageStore(ApplicationProvider.getApplicationContext())
        SeemaLanguage.entries.forEach { language ->
            store.setLanguage(language)
            // Reading right after each write checks that the new value is what the flow gives
            // next.
            assertEquals(language, store.languageFlow.first())
        }
    }
}
