package com.evnovia.app.feature.auth

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.AppProcess
import com.evnovia.app.BuildConfig
import com.evnovia.app.core.auth.AccountDevice
import com.evnovia.app.core.auth.AccountDevice.Companion.await
import com.evnovia.app.core.auth.GoogleSignInHelper
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.stubs.SupabaseStandIn
import io.github.jan.supabase.auth.auth
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {

    @Before
    fun startProcess() = AppProcess.start()

    private fun AuthViewModel.signedInEmail() =
        await { (authState.value as? SeemaAuthState.Authenticated)?.takeIf { it.activeProfileId != null }?.email }

    private fun AuthViewModel.settled() = await { uiState.value.takeUnless { it.isLoading } }

    private fun AuthViewModel.submit(mode: AuthMode, email: String, password: String) {
        selectMode(mode)
        updateEmail(email)
        updatePassword(password)
        submitEmailPassword(isArabic = false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signUpCreatesTheAccountAndSignsIn() {
        SupabaseStandIn().use {
            val vm = AuthViewModel(AccountDevice().repository)
            vm.submit(AuthMode.SignUp, " new.viewer@stand-in.test ", "new-password")
            assertEquals("new.viewer@stand-in.test", vm.signedInEmail())
            assertTrue(vm.settled().info!!.startsWith("Account created"))
        }
    }

    @Test
    fun passwordSignInSignsInAndSyncsTheAccount() {
        SupabaseStandIn().use { supabase ->
            val vm = AuthViewModel(AccountDevice().repository)
            vm.submit(AuthMode.SignIn, "viewer@stand-in.test", "stand-in-password")
            assertEquals("viewer@stand-in.test", vm.signedInEmail())
            assertNull(vm.settled().error)
            assertEquals(1, supabase.rows("profiles").size)
        }
    }

    @Test
    fun wrongPasswordIsShownAsAnError() {
        SupabaseStandIn().use {
            val vm = AuthViewModel(AccountDevice().repository)
            vm.submit(AuthMode.SignIn, "viewer@stand-in.test", "not-the-password")
            assertEquals("Invalid email or password.", vm.settled().error)
            assertFalse(vm.authState.value is SeemaAuthState.Authenticated)
        }
    }

    @Test
    fun emailOtpIsSentAndVerified() {
        SupabaseStandIn().use { supabase ->
            val vm = AuthViewModel(AccountDevice().repository)
            vm.selectMode(AuthMode.EmailOtp)
            vm.updateEmail("otp.viewer@stand-in.test")
            vm.sendEmailOtp(isArabic = false)
            assertTrue(await { vm.uiState.value.takeIf { it.isOtpSent } }.info!!.contains("otp.viewer@stand-in.test"))
            vm.updateOtpCode(supabase.sentOtps.getValue("otp.viewer@stand-in.test"))
            vm.verifyEmailOtp(isArabic = false)
            assertEquals("otp.viewer@stand-in.test", vm.signedInEmail())
        }
    }

    @Test
    fun signOutReturnsToGuestAndEndsTheSession() = runBlocking {
        SupabaseStandIn().use {
            val device = AccountDevice()
            device.repository.signInWithEmail("viewer@stand-in.test", "stand-in-password").getOrThrow()
            device.awaitSynced()
            assertTrue(device.repository.signOut().isSuccess)
            assertTrue(device.repository.authState.value is SeemaAuthState.Guest)
            assertNull(device.supabase.client!!.auth.currentSessionOrNull())
            assertTrue(device.repository.retryCloudSync().isFailure)
        }
    }

    @Test
    fun googleFallsBackToBrowserOAuthWhoseCallbackSignsIn() {
        SupabaseStandIn().use {
            val device = AccountDevice()
            val vm = AuthViewModel(device.repository)
            // No Google account (nor web client id) on this host: the sign-in falls back to the browser.
            assertTrue(runBlocking { GoogleSignInHelper.requestGoogleIdToken(ApplicationProvider.getApplicationContext()) }.isFailure)
            vm.startGoogleOAuthSignIn(isArabic = false)
            val browser = await { shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity }
            assertEquals(Intent.ACTION_VIEW, browser.action)
            // The browser follows the consent to the app's callback.
            val consent = URL(browser.dataString).openConnection() as HttpsURLConnection
            consent.instanceFollowRedirects = false
            val callback = consent.getHeaderField("Location")
            assertTrue(callback.startsWith("seema://auth-callback#access_token="))
            assertTrue(device.repository.handleDeepLinkIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback))))
            assertEquals("viewer.google@stand-in.test", vm.signedInEmail())
        }
    }

    @Test
    fun tvQrShowsAPairingCodeWithItsPortalUrlAndCountsDown() {
        val device = AccountDevice()
        val vm = AuthViewModel(device.repository)
        vm.startTvQrSession()
        val session = await { vm.tvQrState.value.takeUnless { it.isLoading } }
        assertTrue(session.rawCode.matches(Regex("[A-HJKMNP-Z2-9]{6}")))
        assertEquals(session.rawCode.take(3) + "-" + session.rawCode.drop(3), session.formattedCode)
        val deviceId = runBlocking { device.repository.getOrCreateGuestDeviceId() }
        assertEquals("${BuildConfig.WEB_PORTAL_BASE_URL}/tv-link?code=${session.rawCode}&device=$deviceId", session.qrUrl)
        assertEquals(300, session.remainingSeconds)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(297, vm.tvQrState.value.remainingSeconds)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(297))
        assertTrue(vm.tvQrState.value.isExpired)
        // A new code starts a new five minutes.
        vm.regenerateTvQrCode()
        val renewed = await { vm.tvQrState.value.takeIf { it.rawCode != session.rawCode && !it.isLoading } }
        assertEquals(300 to false, renewed.remainingSeconds to renewed.isExpired)
    }

    @Test
    fun formAndServerErrorsAreShownInPlainWords() {
        SupabaseStandIn().use { supabase ->
            val vm = AuthViewModel(AccountDevice().repository)
            val users = supabase.rows("auth_users").size
            // Form checks send nothing.
            vm.submit(AuthMode.SignUp, "viewer-at-stand-in", "long-enough")
            assertEquals("Please enter a valid email and a password of at least 6 characters.", vm.uiState.value.error)
            vm.submit(AuthMode.SignUp, "a@b.test", "short")
            assertEquals("Please enter a valid email and a password of at least 6 characters.", vm.uiState.value.error)
            vm.selectMode(AuthMode.EmailOtp)
            vm.updateEmail("nobody")
            vm.sendEmailOtp(isArabic = false)
            assertEquals("Please enter a valid email address.", vm.uiState.value.error)
            assertEquals(users, supabase.rows("auth_users").size)
            // Known server errors get their own words; others a plain line.
            vm.submit(AuthMode.SignUp, "viewer@stand-in.test", "another-password")
            assertEquals("This email is already registered — try signing in.", vm.settled().error)
            vm.selectMode(AuthMode.EmailOtp)
            vm.updateOtpCode("000000")
            vm.verifyEmailOtp(isArabic = false)
            assertEquals("Authentication failed. Please try again.", vm.settled().error)
            // Arabic wording, and a UI-side error stops the spinner.
            vm.selectMode(AuthMode.SignIn)
            vm.updatePassword("not-the-password")
            vm.submitEmailPassword(isArabic = true)
            assertEquals("البريد الإلكتروني أو كلمة المرور غير صحيحة.", vm.settled().error)
            vm.reportUiError("Google Play services are missing")
            assertEquals("Google Play services are missing" to false, vm.uiState.value.error to vm.uiState.value.isLoading)
        }
    }

    @Test
    fun otpCodeKeepsOnlySixDigitsAndAShortCodeIsNotSent() {
        val vm = AuthViewModel(AccountDevice().repository)
        vm.updateEmail("viewer@stand-in.test")
        vm.updateOtpCode("12a3-456789")
        assertEquals("123456", vm.uiState.value.otpCode)
        vm.updateOtpCode(" 98 7")
        vm.verifyEmailOtp(isArabic = false)
        assertEquals("987" to "Enter the 6-digit code sent to your email.", vm.uiState.value.otpCode to vm.uiState.value.error)
        assertFalse(vm.uiState.value.isLoading)
    }
}
