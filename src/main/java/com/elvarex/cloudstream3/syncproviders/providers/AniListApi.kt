/*
 * Declares an AniList account provider with OAuth2 sign-in and sync that pulls numeric ids out of
 * AniList anime or manga page URLs. Other URLs fall back to their last path segment.
 */
package com.elvarex.cloudstream3.syncproviders.providers

import com.elvarex.cloudstream3.syncproviders.AccountManager
import com.elvarex.cloudstream3.syncproviders.OAuth2API
import com.elvarex.cloudstream3.syncproviders.SyncAPI
import com.elvarex.cloudstream3.syncproviders.SyncIdName

open class AniListApi(index: Int = 0) : AccountManager(index), SyncAPI, OAuth2API {
    companion object {
        /**
         * Captures only the digits right after /anime/ or /manga/, so "anilist.co/manga/30/x"
         * yields "30".
         */
        private val ID_RE = Regex("anilist\\.co/(?:anime|manga)/(\\d+)")
    }

    override var requireLibraryRefresh = false
    override val name: String = ""
    override val idPrefix = "anilist"

    override val mainUrl = "https://anilist.co"
    override val syncIdName: SyncIdName = SyncIdName.Anilist
    override val key = ""
    override val redirectUrl = "anilistlogin"

    // Falls back to the last path segment when the URL has no AniList id
    override fun getIdFromUrl(url: String): String {
        ID_RE.find(url)?.groupValues?.getOrNull(1)?.let { return it }
        // Trailing slashes are trimmed first, so "a/b/42/" gives "42" rather than an empty string.
        return url.trimEnd('/').substringAfterLast('/')
    }
}
