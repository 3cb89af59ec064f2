// Stand-in for the CloudStream 3 extension API's account and sync-provider bases (package
// com.elvarex.cloudstream3.syncproviders), which no registry serves. Only the members that the sync
// providers under src/main/java/com/elvarex call.
package com.elvarex.cloudstream3.syncproviders

enum class SyncIdName { Anilist, MyAnimeList, Simkl }

/** An account of a given [index] on an outside service. */
abstract class AccountManager(val index: Int) {
    abstract val name: String
    abstract val idPrefix: String
}

/** An account signed in inside the app with a user name and password. */
abstract class InAppAuthAPIManager(index: Int) : AccountManager(index) {
    open val requiresUsername: Boolean = false
    open val requiresPassword: Boolean = false
}

interface SyncAPI {
    var requireLibraryRefresh: Boolean
    val mainUrl: String
    val syncIdName: SyncIdName

    fun getIdFromUrl(url: String): String
}

interface OAuth2API {
    val key: String
    val redirectUrl: String
}
