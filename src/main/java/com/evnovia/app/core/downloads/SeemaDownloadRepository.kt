/*
 * Manages offline downloads by joining records persisted in a store with the state of a Media3
 * DownloadManager, and publishes the merged list as a StateFlow. Enqueueing validates the URL,
 * saves a record, registers sanitized headers that the upstream data source looks up per request,
 * then adds a request to the manager on the main thread; pause, resume, retry and delete change
 * stop reasons or remove entries. refreshStateSnapshot turns manager state plus records into items
 * with status and progress, and a polling job repeats it every 750 ms while any item is queued or
 * downloading. After enqueueing, an Arabic subtitle is fetched in the background, written to a
 * local file, and its path saved in the store for offline playback.
 */
package com.evnovia.app.core.downloads

import android.content.Context
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.navigation.StreamPlaybackRequest
import com.evnovia.app.core.player.engine.SeemaPlayerHttpFactory
import com.evnovia.app.core.player.subtitles.OnlineSubtitleRepository
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderStreamQuality
import com.evnovia.app.core.provider.model.ProviderStreamType
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.net.DomainOverrideRewriter
import com.evnovia.app.core.provider.net.ProviderHttpClient
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton so only one SimpleCache and one DownloadManager are built over the same folder and
 * database, as Media3 does not allow two SimpleCache instances on one directory.
 */
@OptIn(UnstableApi::class)
@Singleton
class SeemaDownloadRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val downloadStore: SeemaDownloadStore,
    private val playerHttpFactory: SeemaPlayerHttpFactory,
    private val providerHttpClient: ProviderHttpClient,
    private val onlineSubtitleRepository: OnlineSubtitleRepository,
) {

    /**
     * Headers keyed by the exact stream URL; resolveHeadersForUri checks this map first.
     */
    private val headersByUrl = ConcurrentHashMap<String, Map<String, String>>()
    /**
     * Fallback keyed by lowercase host, for requests whose URL differs from the registered stream
     * URL; the last registration for a host wins.
     */
    private val headersByHost = ConcurrentHashMap<String, Map<String, String>>()
    /**
     * Ids the user paused, kept in memory. refreshStateSnapshot reads it so an item shows PAUSED
     * even before the manager applies the stop reason, and clears it once a download completes or
     * fails.
     */
    private val pausedIds = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * SupervisorJob keeps one failed child from cancelling the store collector, the polling loop
     * or other launches.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _downloads = MutableStateFlow<List<OfflineDownloadItem>>(emptyList())
    val downloads: StateFlow<List<OfflineDownloadItem>> = _downloads.asStateFlow()

    /**
     * Written by the store collector and read from the main, IO and polling threads, hence
     * volatile; each write replaces the whole list.
     */
    @Volatile
    private var recordsCache: List<OfflineDownloadRecord> = emptyList()
    /**
     * Guarded by the synchronized start and stop methods below.
     */
    private var progressPollingJob: Job? = null

    private val databaseProvider by lazy { StandaloneDatabaseProvider(context) }

    /**
     * NoOpCacheEvictor means downloaded media is never evicted by size; it lives in filesDir, so
     * it stays until removeDownload deletes it.
     */
    private val downloadCache by lazy {
        val cacheDir = File(context.filesDir, OFFLINE_MEDIA_DIR_NAME).apply { mkdirs() }
        SimpleCache(cacheDir, NoOpCacheEvictor(), databaseProvider)
    }

    // Under the subtitle folder that the player's safe data source reads files from.
    private val offlineSubsDir by lazy {
        File(File(context.cacheDir, SeemaPlayerHttpFactory.SUBTITLE_CACHE_DIR_NAME), OFFLINE_SUBS_DIR_NAME).apply { mkdirs() }
    }

    /** Cache-only CacheDataSource.Factory for playing downloaded media offline */
    fun createOfflineCacheDataSourceFactory(): CacheDataSource.Factory {
        return CacheDataSource.Factory()
            .setCache(downloadCache)
            .setUpstreamDataSourceFactory(null) // NO upstream - cache only!
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /**
     * Each new data source asks resolveHeadersForUri per request, so headers registered after the
     * manager exists still apply to later downloads.
     */
    private val dynamicUpstreamFactory by lazy {
        DataSource.Factory {
            DynamicHeaderMedia3DataSource(context, playerHttpFactory, this@SeemaDownloadRepository::resolveHeadersForUri)
        }
    }

    /**
     * Lazy, so the manager, cache and database are first built on whichever access comes first;
     * init forces it on the main thread once records exist. Two worker threads match the limit of
     * two parallel downloads.
     */
    internal val downloadManager by lazy {
        val executor = Executors.newFixedThreadPool(2)
        DownloadManager(context, databaseProvider, downloadCache, dynamicUpstreamFactory, executor).apply {
            maxParallelDownloads = 2
            addListener(DownloadStateListener(this@SeemaDownloadRepository))
        }
    }

    init {
        // Each change in the store replaces the record cache and rebuilds the snapshot. The headers
        // are registered again, since after a process restart only the records hold them, and the
        // manager is created on the main thread, where Media3 wants it used.
        ioScope.launch {
            downloadStore.recordsFlow.collect { records ->
                recordsCache = records
                records.forEach { registerHeaders(it.streamUrl, it.headers) }
                // An empty store does not build the manager or the cache at all.
                if (records.isNotEmpty()) {
                    withContext(Dispatchers.Main.immediate) {
                        // Touching the lazy value creates the manager; a failure here is swallowed
                        // and the snapshot still runs.
                        runCatching { downloadManager }
                    }
                }
                refreshStateSnapshot()
            }
        }
    }

    /**
     * Reads the last published snapshot, so a new download is found only after
     * refreshStateSnapshot has run.
     */
    fun getDownloadById(downloadId: String): OfflineDownloadItem? =
        _downloads.value.firstOrNull { it.downloadId == downloadId }

    /**
     * Season and episode default to 0 for movies, matching enqueueDownload, which uses 0 when no
     * episode is given.
     */
    fun getDownloadForTarget(canonicalId: String, seasonNumber: Int = 0, episodeNumber: Int = 0): OfflineDownloadItem? {
        return getDownloadById(SeemaDownloadFormatting.buildDownloadId(canonicalId, seasonNumber, episodeNumber))
    }

    suspend fun enqueueDownload(
        card: UnifiedMediaCard,
        episode: UnifiedEpisode?,
        link: ProviderStreamLink,
    ): Result<OfflineDownloadRecord> {
        // Any throw along the way, including URL validation, becomes Result.failure. The record is
        // upserted before the manager call, so if addDownload throws the record stays and shows as
        // QUEUED with no manager entry.
        return runCatching {
            val validatedUrl = playerHttpFactory.validateStreamUrl(
                rawUrl = link.url,
                rewriter = DomainOverrideRewriter.NO_OP,
            ).toString()

            val seasonNum = episode?.seasonNumber ?: 0
            val episodeNum = episode?.episodeNumber ?: 0
            val downloadId = SeemaDownloadFormatting.buildDownloadId(card.canonicalId, seasonNum, episodeNum)
            // UNKNOWN is passed as null so detection rests on the URL alone.
            val streamType = link.streamType.takeIf { it != ProviderStreamType.UNKNOWN }
            val detectedType = ProviderStreamType.detect(validatedUrl, streamType?.name)
            // AUTO and UNKNOWN both store "HD"; buildOfflinePlaybackRequest later turns this label
            // back into a quality with ProviderStreamQuality.parse.
            val qualityLabel = when (link.quality) {
                ProviderStreamQuality.UHD_4K -> "4K"
                ProviderStreamQuality.FHD_1080P -> "1080p"
                ProviderStreamQuality.HD_720P -> "720p"
                ProviderStreamQuality.SD_480P -> "480p"
                ProviderStreamQuality.AUTO -> "HD"
                ProviderStreamQuality.UNKNOWN -> "HD"
            }
            // The sanitized map is both stored and registered, so the downloader and later replays
            // send the same headers.
            val sanitizedHeaders = ProviderHttpClient.sanitizeOutboundHeaders(link.headers)
            registerHeaders(validatedUrl, sanitizedHeaders)

            val now = System.currentTimeMillis()
            val record = OfflineDownloadRecord(
                downloadId = downloadId,
                canonicalId = card.canonicalId,
                mediaType = card.mediaType.wireValue,
                titleAr = card.displayTitleAr,
                titleEn = card.displayTitleEn,
                posterUrl = card.posterUrl?.takeIf { it.isNotBlank() } ?: card.backdropUrl,
                backdropUrl = card.backdropUrl ?: card.posterUrl,
                seasonNumber = seasonNum,
                episodeNumber = episodeNum,
                episodeTitle = episode?.titleAr ?: episode?.titleEn,
                streamUrl = validatedUrl,
                streamTypeWire = detectedType.name,
                qualityLabel = qualityLabel,
                headers = sanitizedHeaders,
                createdAtEpochMs = now,
            )

            downloadStore.upsert(record)

            // A re-enqueue after a pause must not keep showing PAUSED.
            pausedIds.remove(downloadId)
            val uri = android.net.Uri.parse(validatedUrl)
            val builder = DownloadRequest.Builder(downloadId, uri)
            // Only HLS and DASH get an explicit MIME type; other types leave it unset.
            when (detectedType) {
                ProviderStreamType.HLS -> builder.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_M3U8)
                ProviderStreamType.DASH -> builder.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_MPD)
                else -> {}
            }
            // Manager calls run on the main thread. Clearing the stop reason undoes an earlier
            // user pause on the same id, and resumeDownloads clears any manager-wide pause.
            withContext(Dispatchers.Main.immediate) {
                downloadManager.addDownload(builder.build())
                downloadManager.setStopReason(downloadId, Download.STOP_REASON_NONE)
                downloadManager.resumeDownloads()
            }

            refreshStateSnapshot()
            // Runs detached, so the subtitle fetch neither delays nor fails the result; its errors
            // are dropped.
            ioScope.launch {
                fetchAndSaveOfflineArabicSubtitle(downloadId, card, episode, link.subtitles, sanitizedHeaders)
            }
            record
        }
    }

    fun pauseDownload(downloadId: String) {
        // Added before the launch so a snapshot taken in between already reports PAUSED.
        pausedIds.add(downloadId)
        mainScope.launch {
            runCatching {
                Log.d(TAG, "Pausing download: $downloadId")
                downloadManager.setStopReason(downloadId, STOP_REASON_USER_PAUSED)
            }.onFailure { Log.w(TAG, "pauseDownload failed for $downloadId", it) }
            refreshStateSnapshot()
        }
    }

    /**
     * Headers are registered again from the stored record before the manager restarts the
     * download.
     */
    fun resumeDownload(downloadId: String) {
        pausedIds.remove(downloadId)
        mainScope.launch {
            runCatching {
                Log.d(TAG, "Resuming download: $downloadId")
                recordsCache.firstOrNull { it.downloadId == downloadId }?.let {
                    registerHeaders(it.streamUrl, it.headers)
                }
                downloadManager.setStopReason(downloadId, Download.STOP_REASON_NONE)
                downloadManager.resumeDownloads()
            }.onFailure { Log.w(TAG, "resumeDownload failed for $downloadId", it) }
            refreshStateSnapshot()
        }
    }

    /**
     * Removes the manager entry and adds a fresh request built from the stored record, which
     * restarts the download.
     */
    fun retryDownload(downloadId: String) {
        pausedIds.remove(downloadId)
        ioScope.launch {
            // An id with no stored record is ignored.
            val rec = recordsCache.firstOrNull { it.downloadId == downloadId } ?: return@launch
            registerHeaders(rec.streamUrl, rec.headers)
            runCatching {
                // Drop the old entry, give the manager a moment, then add it again.
                withContext(Dispatchers.Main.immediate) {
                    downloadManager.removeDownload(downloadId)
                }
                delay(300)

                val uri = android.net.Uri.parse(rec.streamUrl)
                val builder = DownloadRequest.Builder(downloadId, uri)
                // An unreadable stored type falls back to UNKNOWN, which leaves the MIME type
                // unset.
                val detectedType = runCatching { ProviderStreamType.valueOf(rec.streamTypeWire) }.getOrDefault(ProviderStreamType.UNKNOWN)
                when (detectedType) {
                    ProviderStreamType.HLS -> builder.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_M3U8)
                    ProviderStreamType.DASH -> builder.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_MPD)
                    else -> {}
                }
                withContext(Dispatchers.Main.immediate) {
                    downloadManager.addDownload(builder.build())
                    downloadManager.setStopReason(downloadId, Download.STOP_REASON_NONE)
                    downloadManager.resumeDownloads()
                }
                refreshStateSnapshot()
            }.onFailure { Log.w(TAG, "retryDownload failed for $downloadId", it) }
        }
    }

    /**
     * A failed manager removal is only logged; the subtitle file and the record are still removed.
     */
    fun deleteDownload(downloadId: String) {
        pausedIds.remove(downloadId)
        ioScope.launch {
            // Captured before the store removal, since the subtitle path is only known from the
            // record.
            val record = recordsCache.firstOrNull { it.downloadId == downloadId }
            runCatching {
                withContext(Dispatchers.Main.immediate) {
                    downloadManager.removeDownload(downloadId)
                }
            }.onFailure { Log.w(TAG, "deleteDownload failed for $downloadId", it) }
            record?.localSubtitlePath?.let { runCatching { File(it).delete() } }
            // The store change also reaches the init collector, which refreshes again.
            downloadStore.remove(downloadId)
            refreshStateSnapshot()
        }
    }

    /**
     * Rebuilds the card, episode reference and a single link from the stored record alone, with no
     * network lookup. An unreadable stream type defaults to MP4 here, unlike retry.
     */
    fun buildOfflinePlaybackRequest(item: OfflineDownloadItem): StreamPlaybackRequest {
        val rec = item.record
        val mediaType = SeemaMediaType.fromWire(rec.mediaType)
        val streamType = runCatching { ProviderStreamType.valueOf(rec.streamTypeWire) }.getOrDefault(ProviderStreamType.MP4)
        val quality = ProviderStreamQuality.parse(rec.qualityLabel)
        val card = UnifiedMediaCard(
            canonicalId = rec.canonicalId,
            titleAr = rec.titleAr,
            titleEn = rec.titleEn,
            displayTitleAr = rec.titleAr,
            displayTitleEn = rec.titleEn,
            posterUrl = rec.posterUrl,
            backdropUrl = rec.backdropUrl,
            mediaType = mediaType,
        )
        // Season and episode 0 become null, so a movie carries no episode numbers.
        val episodeRef = ProviderEpisodeRef(
            canonicalId = card.canonicalId,
            mediaType = mediaType,
            externalUrl = rec.streamUrl,
            seasonNumber = rec.seasonNumber.takeIf { it > 0 },
            episodeNumber = rec.episodeNumber.takeIf { it > 0 },
        )
        val offlineLink = ProviderStreamLink(
            url = rec.streamUrl,
            sourceId = "offline_cache",
            sourceDisplayName = "offline_cache",
            serverName = "Offline",
            qualityLabel = rec.qualityLabel,
            quality = quality,
            streamType = streamType,
            headers = rec.headers,
        )
        // The subtitle path is passed only if the file still exists; the label falls back to the
        // Arabic word for Arabic.
        return StreamPlaybackRequest(
            card = card,
            episodeRef = episodeRef,
            selectedLink = offlineLink,
            allResolvedLinks = listOf(offlineLink),
            episodes = emptyList(),
            isOfflinePlayback = true,
            offlineLocalSubtitlePath = rec.localSubtitlePath?.takeIf { File(it).isFile },
            offlineLocalSubtitleLabel = rec.subtitleLabel ?: "العربية",
        )
    }

    /**
     * Prefers an attached Arabic track, else the first Arabic result of an online search; if none,
     * the fetch fails or the body is empty, it returns without changing the record.
     */
    private suspend fun fetchAndSaveOfflineArabicSubtitle(
        downloadId: String,
        card: UnifiedMediaCard,
        episode: UnifiedEpisode?,
        attachedSubtitles: List<ProviderSubtitleTrack>,
        headers: Map<String, String>,
    ) {
        val arabicTrack = pickArabicSubtitleTrack(attachedSubtitles)
            ?: runCatching {
                onlineSubtitleRepository.searchOnlineSubtitles(
                    mediaType = card.mediaType,
                    imdbId = card.imdbId,
                    seasonNumber = episode?.seasonNumber,
                    episodeNumber = episode?.episodeNumber,
                    arabicOnly = true,
                    tmdbId = card.tmdbId,
                ).firstOrNull()
            }.getOrNull()
            ?: return

        val subtitleText = runCatching {
            // URLs containing this marker are fetched without the stream headers; all others reuse
            // them.
            val requestHeaders = if (arabicTrack.url.contains("seema-subtitles", ignoreCase = true)) {
                emptyMap<String, String>()
            } else {
                headers
            }
            val fetched = providerHttpClient.getText(
                url = arabicTrack.url,
                headers = requestHeaders,
                rewriter = DomainOverrideRewriter.NO_OP,
            )
            // A non-2xx status or blank body yields null, which ends the method.
            if (fetched.statusCode in 200..299 && fetched.bodyText.isNotBlank()) fetched.bodyText else null
        }.getOrNull() ?: return

        // File name from the first 16 hex characters of the SHA-256 of the id: 32 bytes give 64
        // hex characters, 16 are kept, so one download always maps to the same file and a refetch
        // overwrites it.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(downloadId.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(16)
        // A body that begins with the WEBVTT header is saved as vtt; anything else as srt.
        val ext = if (subtitleText.trimStart().startsWith("WEBVTT", ignoreCase = true)) "vtt" else "srt"
        val outFile = File(offlineSubsDir, "sub_$digest.$ext")
        // Write and store update share one runCatching, so a failed write skips the update and no
        // error is reported.
        runCatching {
            outFile.writeText(subtitleText)
            downloadStore.updateSubtitle(
                downloadId = downloadId,
                localPath = outFile.absolutePath,
                label = arabicTrack.label.ifBlank { "العربية" },
            )
        }
    }

    /**
     * Returns the first track whose language code starts with "ar" or whose label contains "arab"
     * or the Arabic root, compared in lowercase.
     */
    private fun pickArabicSubtitleTrack(tracks: List<ProviderSubtitleTrack>): ProviderSubtitleTrack? =
        tracks.firstOrNull { track ->
            val lang = track.language.lowercase(Locale.ROOT)
            val label = track.label.lowercase(Locale.ROOT)
            lang.startsWith("ar") || label.contains("arab") || label.contains("عرب")
        }

    internal fun registerHeaders(url: String, headers: Map<String, String>) {
        // An empty map is skipped so it never clears headers already registered for that URL or
        // host.
        if (headers.isEmpty()) return
        headersByUrl[url] = headers
        // A URL without a host is stored only by exact URL.
        val host = runCatching { android.net.Uri.parse(url).host?.lowercase(Locale.ROOT) }.getOrNull()
        if (host != null) headersByHost[host] = headers
    }

    /**
     * Exact URL match first, then host, else an empty map, meaning no extra headers.
     */
    internal fun resolveHeadersForUri(uri: android.net.Uri): Map<String, String> {
        headersByUrl[uri.toString()]?.let { return it }
        val host = uri.host?.lowercase(Locale.ROOT) ?: return emptyMap()
        return headersByHost[host] ?: emptyMap()
    }

    /**
     * Called from the main thread, IO coroutines and the polling loop; it reads recordsCache once
     * so one pass works on a single list.
     */
    internal fun refreshStateSnapshot() {
        val records = recordsCache
        // With no records the manager is not touched and polling stops.
        if (records.isEmpty()) {
            _downloads.value = emptyList()
            stopProgressPolling()
            return
        }

        val dmMap = HashMap<String, androidx.media3.exoplayer.offline.Download>()

        // The persisted index is read first and currentDownloads second, so in-memory state
        // overwrites stale index rows for the same id. Each read is wrapped, so a failure leaves
        // the map partial and those items fall back to QUEUED or PAUSED.
        runCatching {
            downloadManager.downloadIndex.getDownloads().use { cursor ->
                while (cursor.moveToNext()) {
                    val d = cursor.download
                    dmMap[d.request.id] = d
                }
            }
        }

        runCatching {
            for (d in downloadManager.currentDownloads) {
                dmMap[d.request.id] = d
            }
        }

        val items = records.map { rec ->
            val dmDownload = dmMap[rec.downloadId]
            // A record the manager does not know is PAUSED if the user paused it, otherwise
            // QUEUED.
            if (dmDownload == null) {
                OfflineDownloadItem(
                    record = rec,
                    status = if (pausedIds.contains(rec.downloadId)) OfflineDownloadStatus.PAUSED else OfflineDownloadStatus.QUEUED,
                )
            } else {
                // Completed and failed win over any pause and clear it. Otherwise the item is
                // active only if not stopped, with no stop reason and not user-paused; everything
                // else shows PAUSED.
                val status = when {
                    dmDownload.state == Download.STATE_COMPLETED -> {
                        pausedIds.remove(rec.downloadId)
                        OfflineDownloadStatus.COMPLETED
                    }
                    dmDownload.state == Download.STATE_FAILED -> {
                        pausedIds.remove(rec.downloadId)
                        OfflineDownloadStatus.FAILED
                    }
                    dmDownload.state != Download.STATE_STOPPED &&
                        dmDownload.stopReason == Download.STOP_REASON_NONE &&
                        !pausedIds.contains(rec.downloadId) -> {
                        // Only STATE_DOWNLOADING shows as DOWNLOADING; other active states such as
                        // queued or restarting show as QUEUED.
                        if (dmDownload.state == Download.STATE_DOWNLOADING) OfflineDownloadStatus.DOWNLOADING else OfflineDownloadStatus.QUEUED
                    }
                    else -> OfflineDownloadStatus.PAUSED
                }
                // percentDownloaded is negative when Media3 does not know it; then bytes over
                // length are used, e.g. 50,000,000 of 200,000,000 bytes gives 25. With neither
                // known, progress is 0.
                val progress = when {
                    status == OfflineDownloadStatus.COMPLETED -> 100f
                    dmDownload.percentDownloaded >= 0f -> dmDownload.percentDownloaded.coerceIn(0f, 100f)
                    dmDownload.contentLength > 0L -> ((dmDownload.bytesDownloaded * 100f) / dmDownload.contentLength).coerceIn(0f, 100f)
                    else -> 0f
                }
                OfflineDownloadItem(
                    record = rec,
                    status = status,
                    progressPercent = progress,
                    bytesDownloaded = dmDownload.bytesDownloaded,
                    totalBytes = dmDownload.contentLength,
                    errorReason = if (dmDownload.state == Download.STATE_FAILED) "error_${dmDownload.failureReason}" else null,
                )
            }
        }

        _downloads.value = items

        // Polling continues only while something can still change by itself; paused, completed and
        // failed items do not keep it running.
        val hasActive = items.any {
            it.status == OfflineDownloadStatus.DOWNLOADING ||
                it.status == OfflineDownloadStatus.QUEUED
        }
        if (hasActive) ensureProgressPolling() else stopProgressPolling()
    }

    /**
     * Synchronized so refreshes on different threads cannot start two loops.
     */
    @Synchronized
    private fun ensureProgressPolling() {
        // An active job is kept; calling again does not reset its timer.
        if (progressPollingJob?.isActive == true) return
        progressPollingJob = ioScope.launch {
            while (true) {
                // The loop ends when a refresh finds nothing active and cancels this same job,
                // which stops at the next delay.
                delay(750L)
                refreshStateSnapshot()
            }
        }
    }

    @Synchronized
    private fun stopProgressPolling() {
        progressPollingJob?.cancel()
        progressPollingJob = null
    }

    companion object {
        /**
         * Folder name under filesDir for downloaded media; the cache and DownloadManager both use
         * it.
         */
        const val OFFLINE_MEDIA_DIR_NAME = "seema_offline_media"
        const val OFFLINE_SUBS_DIR_NAME = "seema_offline_subs"
        private const val TAG = "SeemaDownload"
        /**
         * A non-zero stop reason keeps the manager from downloading that item;
         * refreshStateSnapshot shows any reason other than STOP_REASON_NONE as PAUSED.
         */
        private const val STOP_REASON_USER_PAUSED = 1
    }
}
