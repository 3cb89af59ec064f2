/*
 * Tests SeemaDownloadRepository, which runs Media3's DownloadManager, against the server from
 * SourcesStandIn. Its /protected/ routes, and the routes added here through serve, answer only
 * requests that carry the REST source's Referer. Downloads are enqueued from a card, an optional
 * episode and a stream link, then watched through the repository's downloads flow, which until
 * polls while it idles the main looper. The tests cover completion with headers and a saved
 * subtitle, offline playback from the cache, pause, failure and retry, deletion, and a restart
 * simulated by releasing the manager and cache and building a new repository over the same store.
 */
package com.evnovia.app.core.downloads

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.test.core.app.ApplicationProvider
import com.evnovia.app.core.merge.UnifiedEpisode
import com.evnovia.app.core.merge.UnifiedMediaCard
import com.evnovia.app.core.player.engine.SeemaPlayerHttpFactory
import com.evnovia.app.core.player.subtitles.OnlineSubtitleRepository
import com.evnovia.app.core.provider.model.ProviderStreamLink
import com.evnovia.app.core.provider.model.ProviderStreamType
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.SourcesStandIn.Companion.BASE
import com.evnovia.app.stubs.StandInRequest
import com.evnovia.app.stubs.StandInResponse
import com.evnovia.app.stubs.StandInServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@UnstableApi
@RunWith(RobolectricTestRunner::class)
class SeemaDownloadRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sources = SourcesStandIn.start()
    /**
     * Loopback is allowed so the local server can be reached, yet the private address used in the
     * first test is still refused.
     */
    private val policy = ProviderUrlPolicy(allowLoopbackForTesting = true)
    /**
     * Resolves hosts with SourcesStandIn's own resolver so that its URLs reach the local server.
     */
    private val dns = ProviderDnsResolver(policy, DohPreset.SYSTEM, SourcesStandIn.dns)
    private val http = ProviderHttpClient(policy, dns)

    private fun repository() = SeemaDownloadRepository(
        context, SeemaDownloadStore(context), SeemaPlayerHttpFactory(policy, dns), http, OnlineSubtitleRepository(http, policy),
    )

    private fun card(id: String, type: SeemaMediaType = SeemaMediaType.MOVIE) =
        UnifiedMediaCard(id, type, displayTitleAr = "طريق الصحراء", displayTitleEn = "Desert Road")

    // The REST source's links carry its Referer, which the /protected/ host asks for.
    private fun link(path: String) = ProviderStreamLink(
        "$BASE$path", streamType = ProviderStreamType.HLS, headers = mapOf("Referer" to "$BASE/rest/"),
        subtitles = listOf(ProviderSubtitleTrack("$BASE/media/subs.vtt", "ar", "العربية")),
    )

    /** Runs the main looper, where Media3 reports, until [done] holds for what [value] gives. */
    private fun <T> until(value: () -> T, done: (T) -> Boolean): T {
        // A 60-second deadline: check then throws IllegalStateException with the last value seen,
        // so a stalled download fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            // Runs the main-looper tasks queued so far, which lets Media3's state changes reach
            // the repository's flow.
            shadowOf(Looper.getMainLooper()).idle()
            val v = value()
            if (done(v)) return v
            check(System.currentTimeMillis() < end) { "still $v" }
            // Polls every 20 ms until the condition holds or the deadline passes.
            Thread.sleep(20)
        }
    }

    private fun SeemaDownloadRepository.awaitStatus(id: String, vararg status: OfflineDownloadStatus) =
        until({ downloads.value.firstOrNull { it.downloadId == id } }) { it?.status in status }!!

    /** Serves a media file of the stand-in's data, to the REST source's Referer only. */
    private fun serve(request: StandInRequest, prefix: String): StandInResponse {
        // Only the exact REST Referer is served; anything else gets 403.
        if (request.header("Referer") != "$BASE/rest/") return StandInResponse(403, "referer required", "text/plain")
        // The path minus the route prefix names a file under sources/media/, so "/held/movie.m3u8"
        // serves sources/media/movie.m3u8.
        val file = StandInServer.dataFile("sources/media/" + request.path.removePrefix(prefix))
        return StandInResponse(200, file.readBytes(), "application/octet-stream")
    }

    // The host's network as an online device has it: Media3 waits for a validated connection.
    @Before
    fun online() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Marks the active network as validated, without which Media3 would hold the downloads.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun close() = sources.close()

    @Test
    fun aMovieAndAnEpisodeDownloadWithTheirHeadersAndPlayOffline() = runBlocking<Unit> {
        val repository = repository()
        val movie = card("tmdb:movie:101")
        val series = card("tmdb:tv:102", SeemaMediaType.TV)
        repository.enqueueDownload(movie, null, link("/protected/movie.m3u8")).getOrThrow()
        val record = repository.enqueueDownload(series, UnifiedEpisode(1, 2, titleAr = "الحلقة 2"), link("/protected/movie.m3u8?e=2")).getOrThrow()
        // The id is canonicalId::season::episode, so season 1 episode 2 of tmdb:tv:102 gives
        // "tmdb:tv:102::1::2", and a movie gets ::0::0.
        assertEquals("tmdb:tv:102::1::2", record.downloadId)
        // A link the URL policy refuses is not saved.
        assertTrue(repository.enqueueDownload(card("tmdb:movie:103"), null, link("").copy(url = "https://10.0.0.7/private.m3u8")).isFailure)
        // A new store over the same context shows what was persisted, and nothing was saved for
        // the refused link.
        assertTrue(SeemaDownloadStore(context).snapshot().none { it.canonicalId == "tmdb:movie:103" })

        val done = repository.awaitStatus(record.downloadId, OfflineDownloadStatus.COMPLETED)
        val movieDone = repository.awaitStatus("tmdb:movie:101::0::0", OfflineDownloadStatus.COMPLETED)
        assertEquals(100f to 100f, done.progressPercent to movieDone.progressPercent)
        // The segment was fetched from the host that asks for the Referer.
        assertTrue(sources.requests.contains("GET /protected/segment0.ts"))

        // The Arabic subtitle is saved where the player's safe data source reads files.
        val withSubtitle = until({ repository.downloads.value.first { it.downloadId == record.downloadId } }) { it.record.localSubtitlePath != null }
        val subtitle = File(withSubtitle.record.localSubtitlePath!!)
        val allowed = File(context.cacheDir, SeemaPlayerHttpFactory.SUBTITLE_CACHE_DIR_NAME)
        assertTrue(SeemaPlayerHttpFactory.isInsideAllowedSubtitleDir(subtitle, allowed))
        assertTrue(subtitle.readText().startsWith("WEBVTT"))

        // The offline request plays the episode from the cache alone.
        val request = repository.buildOfflinePlaybackRequest(withSubtitle)
        assertTrue(request.isOfflinePlayback)
        assertEquals(listOf(1, 2), listOf(request.episodeRef.seasonNumber, request.episodeRef.episodeNumber))
        assertEquals(subtitle.path, request.offlineLocalSubtitlePath)
        // The offline data source reads only from the cache; the first seven bytes of the cached
        // playlist are its header.
        val cached = repository.createOfflineCacheDataSourceFactory().createDataSource()
        cached.open(DataSpec(android.net.Uri.parse(request.selectedLink!!.url)))
        val bytes = ByteArray(7)
        cached.read(bytes, 0, 7)
        cached.close()
        assertEquals("#EXTM3U", String(bytes))
    }

    @Test
    fun pauseResumeRetryDeleteAndAProcessRestart() = runBlocking<Unit> {
        val gate = CountDownLatch(1)
        val failing = AtomicBoolean(true)
        // /held/ blocks each request for up to 60 s until the gate opens, which keeps the movie
        // DOWNLOADING long enough to pause it mid-request.
        sources.route("/held/") { request -> gate.await(60, TimeUnit.SECONDS); serve(request, "/held/") }
        // Returns 503 while failing is set, then serves normally once it is cleared.
        sources.route("/flaky/") { request -> if (failing.get()) StandInResponse(503, "busy", "text/plain") else serve(request, "/flaky/") }
        val repository = repository()

        // Paused while its host holds the request.
        val movie = repository.enqueueDownload(card("tmdb:movie:201"), null, link("/held/movie.m3u8")).getOrThrow().downloadId
        repository.awaitStatus(movie, OfflineDownloadStatus.DOWNLOADING)
        repository.pauseDownload(movie)
        repository.awaitStatus(movie, OfflineDownloadStatus.PAUSED)
        // Releases the held server thread; the paused download stays paused.
        gate.countDown()

        // A host that fails: the download fails, and a retry once it answers completes it.
        val episode = repository.enqueueDownload(card("tmdb:tv:202", SeemaMediaType.TV), UnifiedEpisode(1, 1), link("/flaky/movie.m3u8")).getOrThrow().downloadId
        assertTrue(repository.awaitStatus(episode, OfflineDownloadStatus.FAILED).errorReason!!.startsWith("error_"))
        failing.set(false)
        repository.retryDownload(episode)
        repository.awaitStatus(episode, OfflineDownloadStatus.COMPLETED)

        // Deleted: gone from the list, the store and the disk.
        val subtitle = until({ repository.downloads.value.first { it.downloadId == episode }.record.localSubtitlePath }) { it != null }!!
        repository.deleteDownload(episode)
        until({ repository.downloads.value.map { it.downloadId } }) { episode !in it }
        assertFalse(File(subtitle).exists())
        assertTrue(SeemaDownloadStore(context).snapshot().none { it.downloadId == episode })

        // The process ends; the next one lists the paused download, and resuming it sends its
        // headers again.
        repository.awaitStatus(movie, OfflineDownloadStatus.PAUSED)
        endProcess(repository)
        val next = repository()
        next.awaitStatus(movie, OfflineDownloadStatus.PAUSED)
        next.resumeDownload(movie)
        next.awaitStatus(movie, OfflineDownloadStatus.COMPLETED)
    }

    /** What the end of the process does to the repository: the manager and its cache let go. */
    private fun endProcess(repository: SeemaDownloadRepository) {
        // Reads the Kotlin lazy delegate field named name$delegate by reflection and forces its
        // value, so release is called on the very instances the repository holds.
        fun lazy(name: String) = (SeemaDownloadRepository::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(repository) as Lazy<*>).value
        (lazy("downloadManager") as DownloadManager).release()
        (lazy("downloadCache") as SimpleCache).release()
    }
}
