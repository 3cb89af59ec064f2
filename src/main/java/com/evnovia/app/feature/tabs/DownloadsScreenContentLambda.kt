package com.evnovia.app.feature.tabs

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import com.evnovia.app.core.auth.SeemaAuthState
import com.evnovia.app.core.bootstrap.SeemaEntitlementsDto
import com.evnovia.app.core.downloads.OfflineDownloadItem

/**
 * Holds every argument of downloadsScreenContent as fields so that the screen can be called
 * through a plain (Composer, Int) function value. When invoked, it passes the captured
 * entitlements, auth state, download list, focus requester and callbacks, plus invalidationGroup
 * and changed, to downloadsScreenContent together with the Composer and Int it receives.
 */
class DownloadsScreenContentLambda(
    val dto: SeemaEntitlementsDto,
    val state: SeemaAuthState,
    val list: List<OfflineDownloadItem>,
    val requester: FocusRequester,
    val onBack: () -> Unit,
    val onReturnToRail: () -> Unit,
    val onPlay: (String) -> Unit,
    val onPauseDownload: (String) -> Unit,
    val onResumeDownload: (String) -> Unit,
    val onRemoveDownload: (String) -> Unit,
    val onRetryDownload: (String) -> Unit,
    val onItemSelected: (String) -> Unit,
    val invalidationGroup: Int,
    val changed: Int
) : (Composer, Int) -> Unit {
  override fun invoke(p1: Composer, p2: Int) {
    // The argument order must match downloadsScreenContent's parameter list, with the two captured
    // Ints placed before the incoming Composer and Int.
    downloadsScreenContent(dto, state, list, requester, onBack, onReturnToRail, onPlay, onPauseDownload, onResumeDownload, onRemoveDownload, onRetryDownload, onItemSelected, invalidationGroup, changed, p1, p2)
  }
}
