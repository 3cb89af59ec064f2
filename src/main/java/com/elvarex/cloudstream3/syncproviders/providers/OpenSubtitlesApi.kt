/*
 * Registers an OpenSubtitles account that signs in within the app and asks the user for both
 * username and password.
 */
package com.elvarex.cloudstream3.syncproviders.providers

import com.elvarex.cloudstream3.syncproviders.InAppAuthAPIManager

open class OpenSubtitlesApi(index: Int = 0) : InAppAuthAPIManager(index) {
    override val name = "OpenSubtitles"
    override val idPrefix = "opensubtitles"

    override val requiresUsername = true
    override val requiresPassword = true
}
