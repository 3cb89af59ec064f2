/*
 * Decides what tapping an episode's download control does, based on the episode's existing offline
 * download item, if it has one.
 */
package com.evnovia.app.feature.details

import com.evnovia.app.core.downloads.OfflineDownloadItem
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.navigation.StreamPlaybackRequest

internal class EpisodeDownloadAction(private val download: OfflineDownloadItem?, private val onLaunchPlayer: (StreamPlaybackRequest) -> Unit, private val viewModel: DetailsViewModel) : (UnifiedEpisode) -> Unit {
    override fun invoke(ep: UnifiedEpisode) {
        // The checks run in order: a completed download plays offline, an active one shows a
        // notice, and a null item or one with neither flag requests a download.
        when {
            download?.isCompleted == true -> onLaunchPlayer(viewModel.buildOfflinePlaybackRequest(item = download))
            download?.isActive == true -> viewModel.showDownloadInProgressNotice()
            else -> viewModel.requestDownload(episode = ep)
        }
    }
}
