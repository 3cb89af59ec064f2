/*
 * Drives the sign-in screens by keeping form state and TV pairing state in two flows, checking
 * input locally and passing email, OTP and Google requests to the auth repository. Each request
 * method sets isLoading, launches in viewModelScope and, on failure, turns the message into a
 * short localized one through formatFriendlyAuthError. Arabic or English text is picked per call
 * by the isArabic flag, which defaults to Arabic. The TV QR flow runs as one cancellable job that
 * builds a pairing code and link, then counts down its lifetime; starting it again cancels the old
 * job, and stopping or clearing the model ends it.
 */
package com.evnovia.app.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evnovia.app.BuildConfig
import com.evnovia.app.core.auth.AuthRepository
import com.evnovia.app.core.auth.GoogleSignInHelper
import com.evnovia.app.core.auth.QrCodeMatrixGenerator
import com.evnovia.app.core.auth.SeemaAuthState
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Passed straight through from the repository and never written here; the success handlers
     * below only clear isLoading, so uiState carries no signed-in flag of its own.
     */
    val authState: StateFlow<SeemaAuthState> = authRepository.authState

    /**
     * Only this class mutates form state, and every write goes through update, so each coroutine
     * that completes copies from the latest value rather than a stale one.
     */
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    private val _tvQrState = MutableStateFlow(TvQrLoginState())
    val tvQrState: StateFlow<TvQrLoginState> = _tvQrState.asStateFlow()

    /**
     * Holds the running QR countdown so a new start or a stop can cancel it; it is null before the
     * first start and after a stop.
     */
    private var tvQrSessionJob: Job? = null

    fun isSupabaseConfigured(): Boolean = authRepository.isSupabaseConfigured()

    fun isGoogleConfigured(): Boolean = GoogleSignInHelper.isConfigured()

    /**
     * Switching mode also clears both messages, so an error or notice from the other form does not
     * linger.
     */
    fun selectMode(mode: AuthMode) {
        _uiState.update { it.copy(mode = mode, error = null, info = null) }
    }

    /**
     * Each edit clears error but keeps info, so a notice such as the sent-code message stays while
     * the user types.
     */
    fun updateEmail(value: String) {
        _uiState.update { it.copy(email = value, error = null) }
    }

    fun updatePassword(value: String) {
        _uiState.update { it.copy(password = value, error = null) }
    }

    fun updateOtpCode(value: String) {
        // Keeps at most six digits; pasting "12a-3456789" stores "123456".
        val digitsOnly = value.filter(Char::isDigit).take(6)
        _uiState.update { it.copy(otpCode = digitsOnly, error = null) }
    }

    fun submitEmailPassword(isArabic: Boolean = true) {
        // The snapshot is read once before launching, so the request, the mode branch and the
        // later success message all reflect the moment of submit, even if the user edits or
        // switches mode while the request runs.
        val snapshot = _uiState.value
        val email = snapshot.email.trim()
        val password = snapshot.password

        if (!email.contains("@") || !email.contains(".") || password.length < 6) {
            _uiState.update {
                it.copy(
                    error = if (isArabic) "يرجى إدخال بريد إلكتروني صحيح وكلمة مرور من 6 أحرف على الأقل."
                    else "Please enter a valid email and a password of at least 6 characters."
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, info = null) }
            // Any mode other than SignIn goes to sign-up.
            val result = if (snapshot.mode == AuthMode.SignIn) {
                authRepository.signInWithEmail(email, password)
            } else {
                authRepository.signUpWithEmail(email, password)
            }
            result
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            info = if (snapshot.mode == AuthMode.SignUp) {
                                if (isArabic) "تم إنشاء الحساب بنجاح. تحقق من بريدك الإلكتروني إذا كان التفعيل مطلوباً."
                                else "Account created. Check your inbox if email verification is enabled."
                            } else {
                                null
                            },
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = formatFriendlyAuthError(error.message, isArabic),
                        )
                    }
                }
        }
    }

    fun sendEmailOtp(isArabic: Boolean = true) {
        val email = _uiState.value.email.trim()
        // Same email check as submitEmailPassword, without the password rule.
        if (!email.contains("@") || !email.contains(".")) {
            _uiState.update {
                it.copy(
                    error = if (isArabic) "يرجى إدخال بريد إلكتروني صحيح أولاً."
                    else "Please enter a valid email address."
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, info = null) }
            authRepository.sendEmailOtp(email)
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isOtpSent = true,
                            isLoading = false,
                            info = if (isArabic) "تم إرسال رمز التحقق المكوّن من 6 أرقام إلى $email"
                            else "6-digit verification code sent to $email."
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = formatFriendlyAuthError(error.message, isArabic),
                        )
                    }
                }
        }
    }

    fun verifyEmailOtp(isArabic: Boolean = true) {
        val snapshot = _uiState.value
        val email = snapshot.email.trim()
        val code = snapshot.otpCode.trim()

        // Here the email only needs an "@", and the code must be exactly six characters;
        // updateOtpCode has already stripped non-digits.
        if (!email.contains("@") || code.length != 6) {
            _uiState.update {
                it.copy(
                    error = if (isArabic) "أدخل الرمز المكوّن من 6 أرقام المُرسل إلى بريدك."
                    else "Enter the 6-digit code sent to your email."
                )
            }
            return
        }

        viewModelScope.launch {
            // Unlike sendEmailOtp, info is not cleared here, so the sent-code notice stays visible
            // while verification runs.
            _uiState.update { it.copy(isLoading = true, error = null) }
            authRepository.verifyEmailOtp(email, code)
                .onSuccess {
                    _uiState.update { it.copy(isLoading = false) }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = formatFriendlyAuthError(error.message, isArabic),
                        )
                    }
                }
        }
    }

    /**
     * There is no local validation; the token and raw nonce go to the repository as given.
     */
    fun completeGoogleSignIn(idToken: String, rawNonce: String, isArabic: Boolean = true) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            authRepository.signInWithGoogleIdToken(idToken, rawNonce)
                .onSuccess {
                    _uiState.update { it.copy(isLoading = false) }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = formatFriendlyAuthError(error.message, isArabic),
                        )
                    }
                }
        }
    }

    fun startGoogleOAuthSignIn(isArabic: Boolean = true) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, info = null) }
            authRepository.signInWithGoogleOAuth()
                .onSuccess {
                    _uiState.update { it.copy(isLoading = false) }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = formatFriendlyAuthError(error.message, isArabic),
                        )
                    }
                }
        }
    }

    /**
     * The checks run top to bottom and the first case-insensitive substring match wins. For
     * example, "Invalid login credentials" maps to the invalid-password text, a null message
     * becomes "" and gets the generic text, a 200-character message also gets the generic text,
     * and "Network error" is shown as is.
     */
    private fun formatFriendlyAuthError(raw: String?, isArabic: Boolean): String {
        val text = raw?.trim().orEmpty()
        val lowered = text.lowercase()
        return when {
            "invalid login credentials" in lowered || "invalid_credentials" in lowered ->
                if (isArabic) "البريد الإلكتروني أو كلمة المرور غير صحيحة."
                else "Invalid email or password."
            "email not confirmed" in lowered ->
                if (isArabic) "يرجى تأكيد بريدك الإلكتروني من الرابط المرسل إليك أولاً."
                else "Please verify your email address first."
            "user already registered" in lowered ->
                if (isArabic) "هذا البريد مسجّل بالفعل — جرّب تسجيل الدخول."
                else "This email is already registered — try signing in."
            "rate limit" in lowered || "too many requests" in lowered ->
                if (isArabic) "تم إرسال محاولات كثيرة، يرجى الانتظار قليلاً والمحاولة مجدداً."
                else "Too many attempts. Please wait a moment and try again."
            text.isBlank() || text.length > 160 ->
                if (isArabic) "تعذر إتمام تسجيل الدخول حالياً، حاول مرة أخرى."
                else "Authentication failed. Please try again."
            else -> text
        }
    }

    /**
     * Lets the screen show an error from flows it handles itself, and ends any loading state.
     */
    fun reportUiError(message: String) {
        _uiState.update { it.copy(error = message, isLoading = false) }
    }

    fun startTvQrSession() {
        // Cancelling first means only one countdown ever writes tvQrState.
        tvQrSessionJob?.cancel()
        tvQrSessionJob = viewModelScope.launch {
            // Only isLoading changes here, so the old code and timer stay visible until the full
            // replacement below.
            _tvQrState.update { it.copy(isLoading = true) }
            val deviceId = authRepository.getOrCreateGuestDeviceId()
            val pairingCode = QrCodeMatrixGenerator.generatePairingCode()
            val deepLink = QrCodeMatrixGenerator.buildTvLoginUrl(
                BuildConfig.WEB_PORTAL_BASE_URL,
                pairingCode,
                deviceId
            )
            var secondsRemaining = TvQrLoginState.DEFAULT_QR_TTL_SECONDS
            // The whole state is replaced rather than copied, which resets every field for the new
            // code.
            _tvQrState.value = TvQrLoginState(
                rawCode = pairingCode,
                formattedCode = QrCodeMatrixGenerator.formatPairingCode(pairingCode),
                qrUrl = deepLink,
                remainingSeconds = secondsRemaining,
                isExpired = false,
                isLoading = false,
            )

            // Counts down the pairing code's lifetime, one tick per second.
            while (secondsRemaining > 0) {
                delay(1000L)
                // The delay is where cancellation takes effect. With a TTL of 3, the ticks publish
                // 2, 1 and then 0, and the last tick sets isExpired. The job then ends, and no new
                // code appears until a restart.
                secondsRemaining--
                _tvQrState.update {
                    it.copy(
                        remainingSeconds = secondsRemaining,
                        isExpired = secondsRemaining <= 0,
                    )
                }
            }
        }
    }

    /**
     * Behaves exactly like startTvQrSession: it cancels the current countdown and issues a fresh
     * pairing code and link.
     */
    fun regenerateTvQrCode() {
        startTvQrSession()
    }

    /**
     * Cancels the countdown but leaves tvQrState at its last values; it does not mark the code as
     * expired.
     */
    fun stopTvQrSession() {
        tvQrSessionJob?.cancel()
        tvQrSessionJob = null
    }

    /**
     * viewModelScope is cancelled on clear anyway; stopping here also drops the job reference.
     */
    override fun onCleared() {
        stopTvQrSession()
        super.onCleared()
    }
}
