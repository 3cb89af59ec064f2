package com.evnovia.app.feature.tabs

import com.evnovia.app.core.downloads.OfflineDownloadItem

/**
 * Binds one download item to the pause callback; invoking it pauses that item's downloadId.
 */
internal class PauseDownloadAction(
  private val onPauseDownload: (String) -> Unit,
  private val item: OfflineDownloadItem
) : () -> Unit {
  override fun invoke() {
	onPauseDownload(item.downloadId)
  }
}
