package com.evnovia.app.core.updater

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.AppProcess
import com.evnovia.app.core.bootstrap.SeemaLatestBuildDto
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import com.evnovia.app.stubs.GitHubReleasesStandIn
import com.evnovia.app.stubs.MappedApkDataSource
import com.evnovia.app.stubs.PackageHost
import com.evnovia.app.stubs.PlatformInstallSession
import com.evnovia.app.stubs.PlatformSigningInfo
import com.evnovia.app.stubs.SupabaseStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** the self-update from the Supabase and GitHub stand-ins through the host's package installer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MappedApkDataSource::class, PlatformSigningInfo::class, PlatformInstallSession::class])
class AppUpdateViewModelTest {

    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val releases = File(System.getProperty("seema.stubs.releases", "target/stand-in-releases"))
    private val en = SeemaStrings.forLanguage(SeemaLanguage.EN)

    @Before
    fun startProcess() {
        AppProcess.start()
        PackageHost.installAppSignedWith(context, File(releases, "release.p12"))
    }

    private fun updater() = SeemaReleaseUpdater(context, SeemaSupabaseProvider())

    private fun showDialog(viewModel: AppUpdateViewModel) = compose.setContent {
        SeemaTheme(language = SeemaLanguage.EN) {
            AppUpdateDialog(viewModel.uiState.collectAsState().value, viewModel::startUpdate, viewModel::dismissIfOptional)
        }
    }

    /** Runs the main looper, where the view model's work resumes, until its state passes [test]. */
    private fun awaitState(viewModel: AppUpdateViewModel, test: (AppUpdateUiState) -> Boolean) =
        compose.waitUntil(TIMEOUT_MS) {
            shadowOf(Looper.getMainLooper()).idle()
            test(viewModel.uiState.value)
        }

    /** The build row that a release writes into Supabase, with its APK's digest. */
    private fun SupabaseStandIn.publish(github: GitHubReleasesStandIn) {
        val builds = rows("seema_builds")
        builds[0] = JsonObject(builds[0] + ("sha256" to JsonPrimitive(github.sha256("seema-1.0.3.apk"))))
    }

    @Test
    fun updateFromSupabaseIsDownloadedVerifiedAndInstalledThroughASession() {
        SupabaseStandIn().use { supabase ->
            GitHubReleasesStandIn().use { github ->
                supabase.publish(github)
                val viewModel = AppUpdateViewModel(updater())
                showDialog(viewModel)
                viewModel.checkForUpdates(userInitiated = true)
                awaitState(viewModel) { it is AppUpdateUiState.Available }
                assertEquals("supabase", viewModel.uiState.value.activeUpdate?.source)
                compose.onNodeWithText("Improvements").assertIsDisplayed()

                compose.onNodeWithText(en.updateNowButton).performClick()
                // Installs from this app are not allowed yet: the dialog asks, and the update goes on once allowed.
                compose.onNodeWithText(en.updatePermissionTitle).assertIsDisplayed()
                shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
                viewModel.onInstallPermissionReturned()
                awaitState(viewModel) { it is AppUpdateUiState.Installing || it is AppUpdateUiState.Error }
                assertTrue(viewModel.uiState.value is AppUpdateUiState.Installing)
                compose.onNodeWithText(en.updateInstallingLabel).assertIsDisplayed()

                // The installer's status broadcast reaches the app's receiver.
                PlatformInstallSession.finishCommitted(PackageInstaller.STATUS_SUCCESS)
                awaitState(viewModel) { it == AppUpdateUiState.Installed }
                compose.onNodeWithText(en.updateInstalledLabel).assertIsDisplayed()

                assertEquals(context.packageName, context.packageManager.packageInstaller.allSessions.single().appPackageName)
                // On success the receiver clears the downloaded files.
                assertTrue(File(context.cacheDir, "updates").listFiles().orEmpty().isEmpty())
            }
        }
    }

    @Test
    fun sourcesAreAskedInOrderBootstrapSupabaseThenGitHub() = runBlocking {
        SupabaseStandIn().use { supabase ->
            GitHubReleasesStandIn().use { github ->
                val updater = updater()
                val bootstrapBuild = SeemaLatestBuildDto(versionCode = 5, versionName = "1.0.4", apkDownloadUrl = "https://github.com/a.apk", sha256 = "")
                assertEquals("bootstrap", updater.checkForUpdate(bootstrapLatestBuild = bootstrapBuild).getOrThrow()?.source)
                assertEquals("supabase", updater.checkForUpdate().getOrThrow()?.source)

                supabase.rows("seema_builds").clear()
                val fromGitHub = updater.checkForUpdate().getOrThrow()!!
                assertEquals("github", fromGitHub.source)
                assertEquals(4, fromGitHub.versionCode)
                assertEquals(github.assetUrl("example-owner/example-repo", "v1.0.3", "seema-1.0.3.apk"), fromGitHub.apkDownloadUrl)
                assertEquals(github.sha256("seema-1.0.3.apk"), fromGitHub.expectedSha256)

                // Without a release newer than the app there is no update.
                github.releases.getValue("example-owner/example-repo").removeAt(0)
                assertNull(updater.checkForUpdate().getOrThrow())
            }
        }
    }

    @Test
    fun wrongDigestOlderBuildAndForeignCertificateAreRefusedAndDeleted() = runBlocking {
        GitHubReleasesStandIn().use { github ->
            val updater = updater()
            // Each claims version code 4. (Robolectric keeps an archive it parsed by its path, so each has a name of its own.)
            fun offer(repo: String, tag: String, apk: String, versionName: String, sha256: String) =
                AvailableAppUpdate(4, versionName, github.assetUrl(repo, tag, apk), sha256, null, null, false, "github")
            listOf(
                offer("example-owner/example-repo", "v1.0.3", "seema-1.0.3.apk", "1.0.3", github.sha256("seema-1.0.1.apk"))
                    to ApkVerificationFailureReason.SHA256_MISMATCH,
                offer("example-owner/example-repo", "v1.0.1", "seema-1.0.1.apk", "1.0.1", github.sha256("seema-1.0.1.apk"))
                    to ApkVerificationFailureReason.DOWNGRADE_BLOCKED,
                offer("other-owner/seema-fork", "v1.0.3", "seema-1.0.3-foreign.apk", "1.0.3-fork", github.sha256("seema-1.0.3-foreign.apk"))
                    to ApkVerificationFailureReason.SIGNING_CERT_MISMATCH,
            ).forEach { (update, reason) ->
                val apk = updater.downloadApk(update) {}
                assertTrue(apk.length() > 0)
                val result = updater.verifyAndInstallApk(apk, update)
                assertEquals(reason, (result as ApkVerificationResult.Failed).reason)
                assertFalse(apk.exists())
            }
            assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
        }
    }

    @Test
    fun buildBelowTheMinimumSupportedIsMandatoryAndCannotBeDismissed() {
        SupabaseStandIn().use {
            val viewModel = AppUpdateViewModel(updater())
            showDialog(viewModel)
            viewModel.checkForUpdates(minSupportedVersionCode = 4)
            awaitState(viewModel) { it is AppUpdateUiState.Available }
            assertEquals(true, viewModel.uiState.value.activeUpdate?.isMandatory)
            compose.onNodeWithText(en.updateMandatoryBadge).assertIsDisplayed()
            compose.onNodeWithText(en.updateLaterButton).assertDoesNotExist()
            viewModel.dismissIfOptional()
            assertTrue(viewModel.uiState.value is AppUpdateUiState.Available)

            // At the minimum the same build is optional, and dismissing it closes the dialog.
            val optional = AppUpdateViewModel(updater())
            optional.checkForUpdates(minSupportedVersionCode = 3)
            awaitState(optional) { it is AppUpdateUiState.Available }
            assertEquals(false, optional.uiState.value.activeUpdate?.isMandatory)
            optional.dismissIfOptional()
            assertEquals(AppUpdateUiState.Idle, optional.uiState.value)
        }
    }

    @Test
    fun dialogShowsEachStatus() {
        val update = AvailableAppUpdate(4, "1.0.3", "https://github.com/seema.apk", "", null, "Improvements", false, "github")
        var state by mutableStateOf<AppUpdateUiState>(AppUpdateUiState.Idle)
        compose.setContent { SeemaTheme(language = SeemaLanguage.EN) { AppUpdateDialog(state, {}, {}) } }
        compose.onNodeWithText(en.updateAvailableTitle).assertDoesNotExist()
        listOf(
            AppUpdateUiState.Available(update) to en.updateNowButton,
            AppUpdateUiState.PermissionRequired(update) to en.updateOpenSettingsButton,
            AppUpdateUiState.Downloading(update, 0.456f) to "46%",
            AppUpdateUiState.Verifying(update) to en.updateVerifyingLabel,
            AppUpdateUiState.Installing(update) to en.updateInstallingLabel,
            AppUpdateUiState.Installed to en.updateInstalledLabel,
            AppUpdateUiState.Error(update, "فشل", "APK security verification failed") to "APK security verification failed",
        ).forEach { (next, text) ->
            state = next
            compose.onNodeWithText(text, substring = true).assertIsDisplayed()
        }
        // An error with no update to retry shows no dialog.
        state = AppUpdateUiState.Error(null, "فشل", "Unable to check")
        compose.onNodeWithText("Unable to check").assertDoesNotExist()
    }

    private companion object {
        const val TIMEOUT_MS = 60_000L
    }
}
