package com.evnovia.app.core.auth

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.bootstrap.BootstrapRepository
import com.evnovia.app.core.bootstrap.DataStoreBootstrapCacheStore
import com.evnovia.app.core.bootstrap.SupabaseBootstrapRemoteDataSource
import com.evnovia.app.core.catalog.UserLibraryRepository
import com.evnovia.app.core.preferences.LanguageStore
import com.evnovia.app.core.preferences.PlaybackQualityPreferences
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import com.evnovia.app.feature.search.SearchHistoryStore
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The account side of the app, wired as its singletons are, and started as the app view model starts it. */
class AccountDevice(context: Context = ApplicationProvider.getApplicationContext()) {
    val supabase = SeemaSupabaseProvider()
    val guestStore = GuestStateStore(context)
    val searchHistory = SearchHistoryStore(context)
    val quality = PlaybackQualityPreferences(context)
    val language = LanguageStore(context)
    val library = UserLibraryRepository(guestStore)

    init {
        // The DataStore files are process-wide singletons that outlive a test's application under
        // Robolectric: each device starts as a fresh install.
        runBlocking {
            guestStore.clearAllPending()
            searchHistory.clearAll()
            quality.setPreferredQuality(PreferredPlaybackQuality.AUTO)
        }
    }

    val bootstrap = BootstrapRepository(SupabaseBootstrapRemoteDataSource(supabase), DataStoreBootstrapCacheStore(context))

    val repository = AuthRepository(
        supabase, guestStore, searchHistory, quality, language,
        GuestCloudSyncCoordinator(guestStore, SupabaseGuestSyncRemoteGateway(supabase)), bootstrap,
    ).also { it.initialize() }

    /** The signed-in state once the account sync has set its profile. */
    fun awaitSynced(): SeemaAuthState.Authenticated =
        await { (repository.authState.value as? SeemaAuthState.Authenticated)?.takeIf { it.activeProfileId != null } }

    companion object {
        /** Runs the main looper (view model work) until [read] gives a value. */
        fun <T : Any> await(read: () -> T?): T {
            val end = System.nanoTime() + 30_000_000_000L
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                read()?.let { return it }
                check(System.nanoTime() < end) { "condition not reached" }
                Thread.sleep(20)
            }
        }
    }
}
