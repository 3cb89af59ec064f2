/*
 * Composes ProfileScreen from states that the test holds in Compose mutable state, so changing
 * device, auth, sync or update state between steps recomposes the same screen. Each callback of
 * interest appends a tag to calls, and the one final assertion checks the whole sequence. That
 * sequence also shows that clicks on busy controls added nothing. isTestingProviders is fixed at
 * true, and the update state starts as Checking, so both checks are busy until update turns into
 * Error.
 */
package com.evnovia.app.feature.tabs

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evnovia.app.core.auth.GuestLocalState
import com.evnovia.app.core.auth.GuestSyncState
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.BootstrapUiState
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.designsystem.SeemaStrings
import com.evnovia.app.core.designsystem.SeemaTheme
import com.evnovia.app.core.preferences.PreferredPlaybackQuality
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.SafeModeState
import com.evnovia.app.core.ui.focus.SeemaDeviceContext
import com.evnovia.app.core.ui.focus.SeemaFormFactor
import com.evnovia.app.core.updater.AppUpdateUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Profile cards' branches: guest sign-in by device, a failed sync, checks already running. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h4000dp")
class ProfileCardsTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * English strings, used to find nodes by the text the screen shows under SeemaLanguage.EN.
     */
    private val en = SeemaStrings.forLanguage(SeemaLanguage.EN)

    @Test
    fun guestSignInFollowsTheDeviceAFailedSyncOffersRetryAndBusyChecksIgnoreClicks() {
        val calls = mutableListOf<String>()
        // Held in mutable state, so assigning it later swaps the device context and recomposes.
        var tv by mutableStateOf(true)
        var auth by mutableStateOf<SeemaAuthState>(SeemaAuthState.Guest("device-1"))
        var sync by mutableStateOf<GuestSyncState>(GuestSyncState.Idle)
        // Starting as Checking keeps the update button busy at first.
        var update by mutableStateOf<AppUpdateUiState>(AppUpdateUiState.Checking)
        compose.setContent {
            // The two contexts differ in form factor and in the flag passed with it.
            val device = if (tv) SeemaDeviceContext(SeemaFormFactor.AndroidTv, true) else SeemaDeviceContext(SeemaFormFactor.PhonePortrait, false)
            SeemaTheme(language = SeemaLanguage.EN, deviceContext = device) {
                // The arguments are positional, in the parameter order shown by the named call in
                // ProfileScreenTest. The tagged lambdas sit in the onOpenAuth, onOpenTvQr,
                // onRetrySync, onRunProviderHealthCheck and onCheckForUpdates slots.
                ProfileScreen(
                    auth, GuestLocalState(), sync, BootstrapUiState(), update, PreferredPlaybackQuality.AUTO, DohPreset.SYSTEM,
                    SafeModeState(), emptyList(), emptyMap(), emptyList(), isTestingProviders = true, rememberLazyListState(),
                    remember { FocusRequester() }, {}, { calls += "auth" }, { calls += "qr" }, { calls += "retry" }, {}, {}, {}, {}, {}, {},
                    { calls += "health" }, { calls += "update" },
                )
            }
        }
        // On a TV the one sign-in button opens the QR login; elsewhere a second button offers it.
        compose.onNodeWithText("TV QR").assertDoesNotExist()
        // On the TV context this records "qr".
        compose.onNodeWithText(en.signInOrSyncCta).performClick()
        // Recomposes as a portrait phone.
        tv = false
        // On the phone, the same button records "auth".
        compose.onNodeWithText(en.signInOrSyncCta).performClick()
        // Records "qr" from the second button.
        compose.onNodeWithText("TV QR").performClick()
        // An empty active-provider list shows the no-sources message.
        compose.onNodeWithText(en.noActiveSourcesYet).assertExists()

        // Without an email the account shows its id; a failed sync offers a retry.
        auth = SeemaAuthState.Authenticated("user-1", null, null, null)
        // The id is wrapped in left-to-right isolate marks, as values in this screen's text are.
        compose.onNodeWithText("\u2066user-1\u2069").assertExists()
        // While sync is Idle, no sync button is offered.
        compose.onNodeWithText(en.syncNow).assertDoesNotExist()
        sync = GuestSyncState.Failed("offline")
        // Records "retry".
        compose.onNodeWithText(en.syncNow).performClick()

        // Checks already running take no click; a failed update check shows its message and can run again.
        compose.onNodeWithText(en.runningHealthCheck).performClick()
        // isTestingProviders is true and update is Checking, so the two clicks above and here must
        // add no tags.
        compose.onNodeWithText(en.checkForUpdates).performClick()
        // An Error carrying a message in each language; the English screen shows the English one.
        update = AppUpdateUiState.Error(null, "تعذر التحقق", "Unable to check")
        compose.onNodeWithText("Unable to check").assertExists()
        // The check is no longer busy, so this records "update". "health" never appears in the
        // list.
        compose.onNodeWithText(en.checkForUpdates).performClick()
        // Two "qr" entries, one from each device; nothing from either busy check.
        assertEquals(listOf("qr", "auth", "qr", "retry", "update"), calls)
    }
}
