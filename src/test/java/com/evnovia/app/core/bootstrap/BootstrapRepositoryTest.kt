package com.evnovia.app.core.bootstrap

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.AppProcess
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import com.evnovia.app.stubs.SupabaseStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootstrapRepositoryTest {

    @get:Rule
    val compose = createComposeRule()

    @Before
    fun startProcess() = AppProcess.start()

    private fun repository() = BootstrapRepository(
        SupabaseBootstrapRemoteDataSource(SeemaSupabaseProvider()),
        DataStoreBootstrapCacheStore(ApplicationProvider.getApplicationContext()),
    )

    @Test
    fun configIsFetchedFromSupabaseCachedAndServedWhenTheServerIsDown() = runBlocking {
        SupabaseStandIn().use {
            val repository = repository()
            repository.initialize(isTv = false)
            val state = repository.uiState.value
            assertTrue(state.isInitialized && state.isConfigured)
            assertNull(state.errorMessage)
            assertEquals(listOf("src-rest", "src-m3u", "src-stremio", "src-js", "src-cs3"), state.config.sources.map { it.id })
            assertEquals(listOf("trending", "arabic-movies", "live"), state.config.visibleSectionsForDevice(isTv = false).map { it.slug })
            assertEquals(4, state.config.latestBuild?.versionCode)
            assertFalse(state.config.resolvedTheme.maintenanceMode)
        }
        // The stand-in is closed: the cached config is shown, with the error beside it.
        val offline = repository()
        offline.initialize(isTv = false)
        val state = offline.uiState.value
        assertEquals(5, state.config.sources.size)
        assertNotNull(state.lastSyncedAtEpochMs)
        assertNotNull(state.errorMessage)
        assertTrue(state.isInitialized)
    }

    @Test
    fun tvAsksForItsOwnPlatformAndABadPayloadKeepsThePreviousConfig() = runBlocking {
        SupabaseStandIn().use { supabase ->
            val repository = repository()
            repository.initialize(isTv = true)
            val config = repository.uiState.value.config
            // The android_tv row hides the live section from TV.
            assertEquals(listOf("trending", "arabic-movies"), config.visibleSectionsForDevice(isTv = true).map { it.slug })

            supabase.rpcs["get_seema_bootstrap_config"] = { JsonPrimitive("not a config") }
            repository.refresh()
            assertNotNull(repository.uiState.value.errorMessage)
            assertEquals(config, repository.uiState.value.config)

            // An unknown platform gets SQL null back, which is no config either.
            supabase.rpcs.remove("get_seema_bootstrap_config")
            repository.refresh(platform = "android")
            assertNotNull(repository.uiState.value.errorMessage)
            assertFalse(repository.uiState.value.isRefreshing)
        }
    }

    @Test
    fun maintenanceModeFromTheServerShowsTheGateWithItsMessage() {
        val theme = runBlocking {
            SupabaseStandIn().use { supabase ->
                val row = supabase.rows("bootstrap_configs").first()
                val config = row["config"]!!.let { seemaJson.decodeFromJsonElement(SeemaBootstrapConfig.serializer(), it) }
                val down = config.copy(theme = config.resolvedTheme.copy(maintenanceMode = true, maintenanceMessageEn = "Back at noon"))
                supabase.rows("bootstrap_configs")[0] = kotlinx.serialization.json.JsonObject(
                    row + ("config" to seemaJson.encodeToJsonElement(SeemaBootstrapConfig.serializer(), down)),
                )
                repository().apply { initialize(isTv = false) }.uiState.value.config.resolvedTheme
            }
        }
        assertTrue(theme.maintenanceMode)
        var retries = 0
        compose.setContent {
            SeemaTheme(remoteTheme = theme, language = SeemaLanguage.EN) {
                MaintenanceGateScreen(theme = theme, isRefreshing = false, onRetry = { retries++ })
            }
        }
        compose.onNodeWithText("Back at noon").assertIsDisplayed()
        compose.onNodeWithText(SeemaStrings.ENGLISH.maintenanceTitle).assertIsDisplayed()
        compose.onNodeWithText(SeemaStrings.ENGLISH.retry).performClick()
        assertEquals(1, retries)
    }
}
