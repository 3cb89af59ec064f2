package com.evnovia.app.feature.auth

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.AppProcess
import com.evnovia.app.core.auth.AccountDevice
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.stubs.SupabaseStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The sign-in screens on the Supabase stand-in, with the view model built as the app builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2000dp")
class AuthScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val supabase = SupabaseStandIn()
    private val en = SeemaStrings.forLanguage(SeemaLanguage.EN)
    private lateinit var viewModel: AuthViewModel
    private var closed = false

    @Before
    fun start() {
        AppProcess.start()
        viewModel = AuthViewModel(AccountDevice().repository)
    }

    @After
    fun close() = supabase.close()

    private fun show(mode: AuthMode) = compose.setContent {
        SeemaTheme(language = SeemaLanguage.EN) { AuthScreen(viewModel, mode, { closed = true }, {}) }
    }

    private fun until(test: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        test()
    }

    private fun waitFor(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun signedIn() = (viewModel.authState.value as? SeemaAuthState.Authenticated)?.email

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    @Test
    fun signInWithAPasswordSignsInAndCloses() {
        show(AuthMode.SignIn)
        type(en.emailLabel, "viewer@stand-in.test")
        type(en.passwordLabel, "stand-in-password")
        // The tab and the button both read "Sign In": the button comes second.
        compose.onAllNodesWithText(en.signInButton)[1].performClick()
        until { closed }
        assertEquals("viewer@stand-in.test", signedIn())
    }

    @Test
    fun signUpCreatesTheAccount() {
        show(AuthMode.SignIn)
        compose.onNodeWithText(en.signUpTab).performClick()
        type(en.emailLabel, "new.viewer@stand-in.test")
        type(en.passwordLabel, "new-password")
        compose.onNodeWithText(en.createAccountButton).performClick()
        until { closed }
        assertEquals("new.viewer@stand-in.test", signedIn())
    }

    @Test
    fun aCodeIsSentByEmailAndVerified() {
        show(AuthMode.EmailOtp)
        type(en.emailLabel, "otp.viewer@stand-in.test")
        compose.onNodeWithText(en.sendOtpButton).performClick()
        waitFor("6-digit verification code sent to otp.viewer@stand-in.test")
        type(en.otpCodeLabel, supabase.sentOtps.getValue("otp.viewer@stand-in.test"))
        compose.onNodeWithText(en.verifyOtpButton).performClick()
        until { closed }
        assertEquals("otp.viewer@stand-in.test", signedIn())
    }

    @Test
    fun anEmptyFormShowsAnErrorAndSendsNothing() {
        val users = supabase.rows("auth_users").size
        show(AuthMode.SignIn)
        compose.onAllNodesWithText(en.signInButton)[1].performClick()
        waitFor("Please enter a valid email and a password of at least 6 characters.")
        assertEquals(users, supabase.rows("auth_users").size)
        assertFalse(closed)
    }

    @Test
    fun googleStartsTheBrowserSignIn() {
        show(AuthMode.SignIn)
        compose.onNodeWithText(en.googleSignInButton).performClick()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var browser: Intent? = null
        until { app.nextStartedActivity?.also { browser = it } != null }
        assertEquals(Intent.ACTION_VIEW, browser!!.action)
        assertTrue(browser!!.dataString!!.contains("provider=google"))
    }

    @Test
    fun theTvQrScreenShowsTheCodeAndQrCountsDownAndStopsWhenLeft() {
        var shown by mutableStateOf(true)
        compose.setContent {
            SeemaTheme(language = SeemaLanguage.EN) { if (shown) TvQrLoginScreen(viewModel, { closed = true }, {}) }
        }
        until { !viewModel.tvQrState.value.isLoading }
        val code = viewModel.tvQrState.value.formattedCode
        waitFor(code)
        compose.onNodeWithContentDescription(en.tvQrTitle).assertExists()
        waitFor("${en.tvQrExpiresIn} \u206605:00\u2069")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor("${en.tvQrExpiresIn} \u206604:57\u2069")

        // Leaving the screen ends the session's countdown.
        shown = false
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(297, viewModel.tvQrState.value.remainingSeconds)
    }
}
