/*
 * Stores the chosen SeemaLanguage as a string code in a Preferences DataStore and exposes it as a
 * Flow. Each emission passes the stored code, or null when the key is absent, through
 * SeemaLanguage.fromCode. Writes replace the code inside a DataStore edit transaction.
 */
package com.evnovia.app.core.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.evnovia.app.core.designsystem.SeemaLanguage
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists [SeemaLanguage] using Preferences DataStore.
 */
private val Context.seemaPrefsDataStore by preferencesDataStore(name = "seema_app_preferences")

@Singleton
class LanguageStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val keyLang = stringPreferencesKey("preferred_lang")

    // Re-emits whenever anything in the shared preferences file changes, not only this key.
    val languageFlow: Flow<SeemaLanguage> =
        context.seemaPrefsDataStore.data.map { prefs ->
            SeemaLanguage.fromCode(prefs[keyLang])
        }

    suspend fun setLanguage(language: SeemaLanguage) {
        context.seemaPrefsDataStore.edit { it[keyLang] = language.code }
    }
}
