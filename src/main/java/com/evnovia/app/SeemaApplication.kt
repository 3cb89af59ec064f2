/*
 * Sets up app-wide startup work and the shared image loader. Hilt injects the four fields,
 * onCreate clears old update files and starts the runtime without waiting, and Coil calls
 * newImageLoader to build its loader. That loader uses its own OkHttp client with the same DNS
 * resolver and cookie jar as provider traffic, so image requests resolve hosts and send cookies
 * the same way. Each request goes through an interceptor that adjusts the URL and headers, then
 * through the memory and disk caches, and failures reach a logging listener.
 */
package com.evnovia.app

import android.app.Application
import android.util.Log
import coil.EventListener
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.ErrorResult
import coil.request.ImageRequest
import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar
import com.evnovia.app.core.cs3.Cs3RuntimeHost
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.updater.SeemaReleaseUpdater
import dagger.hilt.android.HiltAndroidApp
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient

@HiltAndroidApp(Application::class)
class SeemaApplication : Hilt_SeemaApplication(), ImageLoaderFactory {

    @Inject
    lateinit var releaseUpdater: SeemaReleaseUpdater

    @Inject
    lateinit var cs3CookieJar: Cs3InMemoryCookieJar

    @Inject
    lateinit var cs3RuntimeHost: Cs3RuntimeHost

    @Inject
    lateinit var providerDnsResolver: ProviderDnsResolver

    override fun onCreate() {
        // The Hilt-generated base class injects the fields during super.onCreate(), so this call
        // must come before any lateinit field is read.
        super.onCreate()
        // Remove leftover files from earlier update downloads.
        releaseUpdater.cleanupStaleUpdateFiles()
        // Start the CS3 extension runtime in the background.
        cs3RuntimeHost.initializeAsync()
    }

    /**
     * Coil ImageLoader with memory and disk caching and its own OkHttp
     * client, which shares the provider DNS resolver and cookie jar.
     */
    override fun newImageLoader(): ImageLoader {
        // Image traffic gets its own connection pool and dispatcher.
        val client = OkHttpClient.Builder()
            .dns(providerDnsResolver)
            .cookieJar(cs3CookieJar)
            .connectionPool(ConnectionPool(16, 5, TimeUnit.MINUTES))
            .dispatcher(
                Dispatcher().apply {
                    // Allows up to 64 image requests in flight overall, but no more than 12 to one
                    // host.
                    maxRequests = 64
                    maxRequestsPerHost = 12
                },
            )
            .followRedirects(true)
            .followSslRedirects(true)
            // Upgrade plain-HTTP TMDB image URLs to HTTPS and fill in
            // missing User-Agent / Accept headers.
            .addInterceptor { chain ->
                val original = chain.request()
                // The builder starts as a copy of the request, so a request that matches no rule
                // below goes through unchanged.
                val b = original.newBuilder()
                val url = original.url
                val isHttp = url.scheme == "http"
                if (isHttp && url.host.equals("image.tmdb.org", ignoreCase = true)) {
                    b.url(url.newBuilder().scheme("https").build())
                }
                // A header that is present but blank counts as missing, and header() replaces it
                // rather than adding a second value.
                if (original.header("User-Agent").isNullOrBlank()) {
                    b.header(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/116.0.0.0 Safari/537.36",
                    )
                }
                if (original.header("Accept").isNullOrBlank()) {
                    b.header("Accept", IMAGE_ACCEPT_HEADER)
                }
                chain.proceed(b.build())
            }
            .build()

        return ImageLoader.Builder(this)
            .okHttpClient(client)
            .memoryCache {
                // Caps the in-memory image cache at a quarter of the memory Coil considers
                // available to the app.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                // The cache sits under the app's cache directory, so the system may clear it.
                DiskCache.Builder()
                    .directory(cacheDir.resolve(IMAGE_DISK_CACHE_DIR))
                    .maxSizeBytes(IMAGE_DISK_CACHE_MAX_BYTES)
                    .build()
            }
            // Cache images regardless of the server's cache headers.
            .respectCacheHeaders(false)
            .crossfade(true)
            // Log image load failures under the "SeemaImg" tag.
            .eventListenerFactory { _ ->
                object : EventListener {
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        // runCatching keeps a failure while building or writing the log message
                        // from escaping the listener.
                        runCatching {
                            Log.w(
                                "SeemaImg",
                                "Coil failed (${request.data}): ${result.throwable.javaClass.simpleName}: ${result.throwable.message}",
                            )
                        }
                    }
                }
            }
            .build()
    }

    companion object {
        /**
         * The q=0.8 weight ranks the wildcard types below the image formats listed before it.
         */
        private const val IMAGE_ACCEPT_HEADER: String =
            "image/avif,image/webp,image/apng,image/*,*/*;q=0.8"

        /** 150 MiB on disk. */
        private const val IMAGE_DISK_CACHE_MAX_BYTES = 150L * 1024 * 1024
        private const val IMAGE_DISK_CACHE_DIR = "seema_image_cache"
    }
}
