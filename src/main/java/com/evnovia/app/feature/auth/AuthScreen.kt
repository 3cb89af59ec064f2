/*
 * Draws the account screen as one scrollable card driven by the view model's uiState. The mode
 * tabs decide whether a password field is shown or, in code mode once a code was sent, a code
 * field. The main button's label and action change with the mode and isOtpSent. Every edit and
 * submission goes to AuthViewModel; the screen itself holds only password visibility and two
 * bring-into-view requesters. Without a configured account service, only the notice and the TV QR
 * and guest buttons remain. AuthButton is the shared focusable button used for every action.
 */
package com.evnovia.app.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.designsystem.LocalSeemaColors
import com.evnovia.app.core.designsystem.LocalSeemaDevice
import com.evnovia.app.core.designsystem.LocalSeemaShapes
import com.evnovia.app.core.designsystem.LocalSeemaStrings
import com.evnovia.app.core.designsystem.SeemaLanguage
import com.evnovia.app.core.ui.focus.seemaFocusable
import com.evnovia.app.feature.tabs.LanguageToggleButton
import kotlinx.coroutines.launch

/**
 * Email sign-in and sign-up, the emailed 6-digit code, and Google. The screen closes itself once
 * the user is authenticated, as the TV QR screen does.
 */
@Composable
fun AuthScreen(
    viewModel: AuthViewModel,
    initialMode: AuthMode,
    onClose: () -> Unit,
    onOpenTvQr: () -> Unit,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    val strings = LocalSeemaStrings.current
    val device = LocalSeemaDevice.current
    // Passed to every submit call, to Google sign-in and to the password icon.
    val isArabic = strings.language == SeemaLanguage.AR
    val state by viewModel.uiState.collectAsState()
    val authState by viewModel.authState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept only in this composition, so the password is hidden again whenever the screen is
    // recomposed from scratch.
    val passwordVisible = remember { mutableStateOf(false) }
    // One requester is tied to the email field and one to the main button; focusing the password
    // or code field brings the button into view.
    val emailBringIntoView = remember { BringIntoViewRequester() }
    val submitBringIntoView = remember { BringIntoViewRequester() }

    // Keyed on initialMode: it runs on first composition and again only when the caller passes a
    // different mode, so recomposition does not undo a tab the user picked.
    LaunchedEffect(initialMode) {
        viewModel.selectMode(initialMode)
    }
    // Runs each time authState changes; any state other than Authenticated does nothing. onClose
    // is the same callback the guest button uses.
    LaunchedEffect(authState) {
        if (authState is SeemaAuthState.Authenticated) {
            onClose()
        }
    }

    // Shared by all three text fields.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.textPrimary,
        unfocusedTextColor = colors.textPrimary,
        focusedContainerColor = colors.surface,
        unfocusedContainerColor = colors.surface,
        cursorColor = colors.accent,
        focusedBorderColor = colors.accent,
        unfocusedBorderColor = colors.border,
    )

    // Horizontal padding is wider on TV.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .padding(horizontal = if (device.isTv) 48.dp else 20.dp, vertical = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card is capped at 560dp and scrolls vertically. Clip comes before background and
        // border so both follow cardShape.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .clip(shapes.cardShape)
                .background(colors.elevated)
                .border(1.dp, colors.border, shapes.cardShape)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(text = strings.authTitle, style = MaterialTheme.typography.headlineSmall, color = colors.textPrimary)
            Text(text = strings.authSubtitle, style = MaterialTheme.typography.bodyMedium, color = colors.textSecondary)

            // Without a configured account service there is nothing to sign in to.
            if (!viewModel.isSupabaseConfigured()) {
                Text(text = strings.authSupabaseUnconfigured, style = MaterialTheme.typography.bodyMedium, color = colors.secondary)
            } else {
                // The three tabs split the width equally through weight; a tab shows as selected
                // when state.mode equals its mode.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for ((mode, label) in listOf(
                        AuthMode.SignIn to strings.signInTab,
                        AuthMode.SignUp to strings.signUpTab,
                        AuthMode.EmailOtp to strings.otpTab,
                    )) {
                        LanguageToggleButton(
                            modifier = Modifier.weight(1f),
                            label = label,
                            selected = state.mode == mode,
                            onClick = { viewModel.selectMode(mode) },
                        )
                    }
                }

                // The email field is shown in every mode.
                OutlinedTextField(
                    modifier = Modifier
                        .fillMaxWidth()
                        .bringIntoViewRequester(emailBringIntoView)
                        .onFocusChanged { if (it.isFocused) scope.launch { scrollEmailIntoView(emailBringIntoView) } },
                    value = state.email,
                    onValueChange = viewModel::updateEmail,
                    label = { Text(strings.emailLabel) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    shape = shapes.buttonShape,
                    colors = fieldColors,
                )
                // Sign-in and sign-up show a password field. Code mode shows the code field only
                // after a code was sent, and until then shows only email.
                if (state.mode != AuthMode.EmailOtp) {
                    OutlinedTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { if (it.isFocused) scope.launch { scrollSubmitIntoViewFromPassword(submitBringIntoView) } },
                        value = state.password,
                        onValueChange = viewModel::updatePassword,
                        label = { Text(strings.passwordLabel) },
                        singleLine = true,
                        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        trailingIcon = {
                            IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                                // Receives the visibility state itself, not just its value.
                                passwordVisibilityIcon(isArabic, passwordVisible)
                            }
                        },
                        shape = shapes.buttonShape,
                        colors = fieldColors,
                    )
                } else if (state.isOtpSent) {
                    // NumberPassword asks for a numeric keyboard for the emailed code.
                    OutlinedTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { if (it.isFocused) scope.launch { scrollSubmitIntoViewFromOtpCode(submitBringIntoView) } },
                        value = state.otpCode,
                        onValueChange = viewModel::updateOtpCode,
                        label = { Text(strings.otpCodeLabel) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        shape = shapes.buttonShape,
                        colors = fieldColors,
                    )
                }

                // Error and info each appear only when non-null, and both can show at once.
                state.error?.let { Text(text = it, style = MaterialTheme.typography.bodySmall, color = colors.error) }
                state.info?.let { Text(text = it, style = MaterialTheme.typography.bodySmall, color = colors.success) }

                // Sign-in and sign-up are decided by mode alone; in code mode the label is verify
                // once a code was sent and send before that.
                val submitLabel = when {
                    state.mode == AuthMode.SignIn -> strings.signInButton
                    state.mode == AuthMode.SignUp -> strings.createAccountButton
                    state.isOtpSent -> strings.verifyOtpButton
                    else -> strings.sendOtpButton
                }
                AuthButton(
                    modifier = Modifier.bringIntoViewRequester(submitBringIntoView),
                    label = submitLabel,
                    primary = true,
                    isLoading = state.isLoading,
                    onClick = {
                        // A request already on its way is not sent again.
                        if (!state.isLoading) {
                            // These branches mirror submitLabel. Sign-in and sign-up both go to
                            // submitEmailPassword, which relies on the mode kept in the view
                            // model's state.
                            when {
                                state.mode != AuthMode.EmailOtp -> viewModel.submitEmailPassword(isArabic)
                                state.isOtpSent -> viewModel.verifyEmailOtp(isArabic)
                                else -> viewModel.sendEmailOtp(isArabic)
                            }
                        }
                    },
                )
                // Runs in the composition's scope with the current context, so it is cancelled if
                // the screen leaves composition.
                AuthButton(
                    label = strings.googleSignInButton,
                    onClick = { scope.launch { signInWithGoogle(context, viewModel, isArabic) } },
                )
            }
            // Both buttons stay available even without a configured service, and the guest button
            // simply calls onClose.
            AuthButton(label = strings.switchToTvQrLogin, onClick = onOpenTvQr)
            AuthButton(label = strings.continueAsGuest, onClick = onClose)
        }
    }
}

/**
 * The whole box is focusable and clickable through seemaFocusable. The caller's modifier is
 * applied before fillMaxWidth, and the primary style uses the accent for both fill and border.
 */
@Composable
private fun AuthButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    isLoading: Boolean = false,
) {
    val colors = LocalSeemaColors.current
    val shapes = LocalSeemaShapes.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .seemaFocusable(shape = shapes.buttonShape, onClick = onClick)
            .clip(shapes.buttonShape)
            .background(if (primary) colors.accent else colors.surface)
            .border(1.dp, if (primary) colors.accent else colors.border, shapes.buttonShape)
            .padding(horizontal = 18.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The spinner sits beside the label rather than replacing it and uses onAccent,
            // matching the primary style; only the primary button passes isLoading.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.onAccent, strokeWidth = 2.dp)
            }
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                color = if (primary) colors.onAccent else colors.textPrimary,
            )
        }
    }
}
