package com.evnovia.app.feature.player

import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.provider.model.ProviderStreamLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

private class DelayedPlaybackStart(
	private val delayMs: Long,
	private val playbackStarted: Ref.BooleanRef,
	private val scope: CoroutineScope,
	private val viewModel: PlayerViewModel,
	private val sig: String,
	private val rawCollected: ArrayList<ProviderStreamLink>,
	private val coalesceJob: Ref.ObjectRef<Job?>,
	private val request: StreamPlaybackRequest,
	private val resumeMs: Long,
	private val currentEp: UnifiedEpisode
) {
	suspend fun run() {
		// If this coroutine is cancelled during the delay, no start is attempted. playbackStarted
		// and coalesceJob are shared refs, so this run sees the same flag and job as other start
		// paths.
		delay(delayMs)
		StartSessionLauncher.startPlaybackFromCollected(
			playbackStarted = playbackStarted, scope = scope, viewModel = viewModel, sig = sig,
			rawCollected = rawCollected, coalesceJob = coalesceJob, request = request,
			resumeMs = resumeMs, currentEp = currentEp
		)
	}
}
