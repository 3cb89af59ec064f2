package com.evnovia.app.feature.tabs

import com.evnovia.app.core.downloads.OfflineDownloadItem

/**
 * Binds one download item to the resume callback; invoking it resumes that item's downloadId.
 */
internal class ResumeDownloadAction(
  private val onResumeDownload: (String) -> Unit,
  private val item: OfflineDownloadItem
) : () -> Unit {
  override fun invoke() {
	onResumeDownload(item.downloadId)
  }
}
