/*
 * Persists subtitle styling in the preferences DataStore exposed by the subtitleStyleDataStore
 * extension and exposes it as a stream. Both the stream and the update path rebuild a
 * SubtitleStyleState from six keys, substituting the state's default constants for any missing
 * key, and pass the result through normalized. Writes go through updateStyle, which runs the
 * caller's transform inside one DataStore edit, so each update reads and rewrites all six keys
 * together, and the flow then emits the new clamped state.
 */
package com.evnovia.app.core.player.subtitles

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * DataStore-backed implementation of [SubtitleStyleStorage]. One file holds
 * every key. Reads clamp values through [SubtitleStyleState.normalized] so a
 * corrupted blob cannot lock the renderer outside its safe envelope.
 */
@Singleton
class SubtitleStylePreferences @Inject constructor(
    @ApplicationContext private val context: Context,
) : SubtitleStyleStorage {

    /**
     * Key names form the on-disk schema; renaming one leaves previously saved values unread, and
     * the state falls back to its defaults.
     */
    private val keyFontSizeSp = floatPreferencesKey("sub_font_size_sp")
    private val keyTextColor = longPreferencesKey("sub_text_color_argb")
    private val keyEdgeStyle = stringPreferencesKey("sub_edge_style")
    private val keyBgOpacity = floatPreferencesKey("sub_bg_opacity")
    private val keyBottomPadding = floatPreferencesKey("sub_bottom_padding")
    private val keyPreferredLang = stringPreferencesKey("sub_preferred_lang")

    /**
     * Every DataStore emission is mapped to a fresh clamped state; for example, a stored font size
     * of 40 comes out as 36 and a colour outside COLOR_PRESETS comes out white.
     */
    override val styleFlow: Flow<SubtitleStyleState> =
        context.subtitleStyleDataStore.data.map { prefs ->
            SubtitleStyleState(
                fontSizeSp = prefs[keyFontSizeSp] ?: SubtitleStyleState.DEFAULT_FONT_SIZE_SP,
                textColorArgb = prefs[keyTextColor] ?: SubtitleStyleState.COLOR_WHITE,
                edgeStyle = SubtitleEdgeStyle.fromWireKey(prefs[keyEdgeStyle]),
                backgroundOpacity = prefs[keyBgOpacity] ?: SubtitleStyleState.DEFAULT_BG_OPACITY,
                bottomPaddingFraction = prefs[keyBottomPadding]
                    ?: SubtitleStyleState.DEFAULT_BOTTOM_PADDING_FRACTION,
                preferredLanguage = prefs[keyPreferredLang]
                    ?: SubtitleStyleState.DEFAULT_PREFERRED_LANGUAGE,
            ).normalized()
        }

    override suspend fun updateStyle(
        transform: (SubtitleStyleState) -> SubtitleStyleState,
    ) {
        context.subtitleStyleDataStore.edit { prefs ->
            val current = SubtitleStyleState(
                fontSizeSp = prefs[keyFontSizeSp] ?: SubtitleStyleState.DEFAULT_FONT_SIZE_SP,
                textColorArgb = prefs[keyTextColor] ?: SubtitleStyleState.COLOR_WHITE,
                edgeStyle = SubtitleEdgeStyle.fromWireKey(prefs[keyEdgeStyle]),
                backgroundOpacity = prefs[keyBgOpacity] ?: SubtitleStyleState.DEFAULT_BG_OPACITY,
                bottomPaddingFraction = prefs[keyBottomPadding]
                    ?: SubtitleStyleState.DEFAULT_BOTTOM_PADDING_FRACTION,
                preferredLanguage = prefs[keyPreferredLang]
                    ?: SubtitleStyleState.DEFAULT_PREFERRED_LANGUAGE,
            )
            // The transform receives the stored values with defaults filled in but not clamped;
            // only its output is normalized, so what gets written stays within the limits.
            val next = transform(current).normalized()
            prefs[keyFontSizeSp] = next.fontSizeSp
            prefs[keyTextColor] = next.textColorArgb
            // The edge style is stored as its wire key string, which fromWireKey reads back on the
            // next load.
            prefs[keyEdgeStyle] = next.edgeStyle.wireKey
            prefs[keyBgOpacity] = next.backgroundOpacity
            prefs[keyBottomPadding] = next.bottomPaddingFraction
            prefs[keyPreferredLang] = next.preferredLanguage
        }
    }
}
