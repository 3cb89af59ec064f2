/*
 * Declares a Simkl account provider with OAuth2 sign-in and sync. Its URL-to-id lookup first tries
 * a companion regex, then falls back to the URL's last path segment.
 */
package com.elvarex.cloudstream3.syncproviders.providers

import com.elvarex.cloudstream3.syncproviders.AccountManager
import com.elvarex.cloudstream3.syncproviders.OAuth2API
import com.elvarex.cloudstream3.syncproviders.SyncAPI
import com.elvarex.cloudstream3.syncproviders.SyncIdName

open class SimklApi(index: Int = 0) : AccountManager(index), SyncAPI, OAuth2API {
    companion object {
        private val ID_RE = Regex("")
    }

    override var requireLibraryRefresh = false

    override val name: String = ""
    override val idPrefix = ""

    override val mainUrl = ""
    override val syncIdName: SyncIdName = SyncIdName.Simkl

    override val key = ""
    override val redirectUrl = "simkllogin"

    // Falls back to the last path segment when the URL has no Simkl id
    override fun getIdFromUrl(url: String): String {
        ID_RE.find(url)?.groupValues?.getOrNull(1)?.let { return it }
        // When no slash remains after trimming, substringAfterLast returns the whole string, so
        // "42" maps to "42" and "a/42//" also maps to "42".
        return url.trimEnd('/').substringAfterLast('/')
    }
}
