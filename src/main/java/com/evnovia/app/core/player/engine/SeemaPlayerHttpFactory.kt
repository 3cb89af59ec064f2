package com.evnovia.app.core.player.engine

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar
import com.evnovia.app.core.provider.model.ProviderSecurityException
import com.evnovia.app.core.provider.net.DomainOverrideRewriter
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Produces hardened OkHttp / Media3 DataSource instances for the Seema ExoPlayer.
 *
 * Security contract:
 * - Standard TLS trust: server certificates and hostnames are verified (no certificate pinning).
 * - Block `file://` URIs outside the subtitle cache and unsupported URI schemes.
 * - Re-validate URLs at every redirect hop, after applying the [DomainOverrideRewriter].
 *
 * Design notes:
 * - ONE base [OkHttpClient] is built per factory and shared (connection pool / thread pool reuse).
 * - [createDataSourceFactory] produces a fresh [DataSource.Factory] per call.
 * - `followRedirects(false)` disables OkHttp's built-in follow, and a Seema interceptor
 *   re-validates every hop.
 * - Sensitive headers are stripped on cross-host or cross-origin hops.
 */
@Singleton
class SeemaPlayerHttpFactory(
    val urlPolicy: ProviderUrlPolicy = ProviderUrlPolicy.PRODUCTION,
    val dnsResolver: ProviderDnsResolver = ProviderDnsResolver(urlPolicy),
    /**
     * When true, public HTTP URLs are accepted for stream URLs in addition to HTTPS.
     * Defaults to true.
     */
    val allowPublicHttpMediaStreams: Boolean = true,
    private val cookieJar: CookieJar = CookieJar.NO_COOKIES,
) {
    @Inject
    constructor(
        urlPolicy: ProviderUrlPolicy,
        dnsResolver: ProviderDnsResolver,
        cs3CookieJar: Cs3InMemoryCookieJar,
    ) : this(urlPolicy, dnsResolver, true, cs3CookieJar)

    /**
     * Shared base client.
     *
     * - [followRedirects] `false` → redirect following is done manually in the hop interceptor,
     *   allowing per-hop URL validation and sanitization.
     * - [followSslRedirects] `false` → no automatic HTTPS/HTTP redirect following either.
     * - [ProviderDnsResolver] → resolves hosts for every request.
     */
    private val baseStreamingClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .cache(null)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(0L, TimeUnit.MILLISECONDS) // no overall call timeout
        .dns(dnsResolver)
        .build()

    /**
     * Validate and normalize [rawUrl] for playback.
     *
     * Applies [rewriter] first, then delegates to [ProviderUrlPolicy].
     * Throws [StreamSecurityException] if the URL is blocked by the policy.
     */
    fun validateStreamUrl(
        rawUrl: String,
        rewriter: DomainOverrideRewriter = DomainOverrideRewriter.NO_OP,
        allowPublicHttp: Boolean = allowPublicHttpMediaStreams,
    ): HttpUrl {
        val rewritten = rewriter.rewrite(rawUrl)
        val allowHttp = allowPublicHttp ||
            urlPolicy.allowLoopbackForTesting ||
            rewriter.allowsHttpForUrl(rewritten)
        return try {
            urlPolicy.validateUrl(rewritten, allowHttp = allowHttp)
        } catch (cause: ProviderSecurityException) {
            throw StreamSecurityException(cause.message ?: "Blocked unsafe stream URL.", cause)
        }
    }

    /**
     * Build a per-playback [OkHttpClient] that applies Seema interceptors (rewriter,
     * per-hop redirect validation, header sanitization).
     *
     * Built from [baseStreamingClient] via [newBuilder], so the expensive pool/DNS setup
     * is shared across playbacks. [rewriter] is passed per-call to allow source-specific
     * domain rewrites.
     *
     * An extra interceptor, if given, is added BEFORE the redirect interceptor.
     */
    fun createStreamingClient(
        rewriter: DomainOverrideRewriter = DomainOverrideRewriter.NO_OP,
        allowPublicHttp: Boolean = allowPublicHttpMediaStreams,
        extraInterceptor: Interceptor? = null,
    ): OkHttpClient {
        val builder = baseStreamingClient.newBuilder()
        // Extra interceptor is added FIRST so it sees the unmodified request
        extraInterceptor?.let { builder.addInterceptor(it) }
        // Per-hop redirect validation + header sanitization LAST
        builder.addInterceptor(
            SafeStreamRedirectInterceptor(
                urlPolicy = urlPolicy,
                rewriter = rewriter,
                allowPublicHttp = allowPublicHttp,
            ),
        )
        return builder.build()
    }

    /**
     * Build an [OkHttpDataSource.Factory] with the given [headers].
     *
     * - drops hop-by-hop headers (`host`, `content-length`, `transfer-encoding`, `connection`, ...).
     * - drops header entries containing CR/LF/NUL or other illegal characters (CRLF-injection defense).
     * - falls back to a standard browser-like User-Agent if none is provided.
     */
    fun createDataSourceFactory(
        context: Context,
        headers: Map<String, String> = emptyMap(),
        rewriter: DomainOverrideRewriter = DomainOverrideRewriter.NO_OP,
        extraInterceptor: Interceptor? = null,
    ): DataSource.Factory {
        val sanitized = sanitizeStreamHeaders(headers)
        var userAgent =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/116.0.0.0 Safari/537.36"
        val requestProperties = linkedMapOf<String, String>().apply {
            put("Accept", "*/*")
            put("sec-ch-ua", "\"Chromium\";v=\"91\", \" Not;A Brand\";v=\"99\"")
            put("sec-ch-ua-mobile", "?0")
            put("sec-fetch-user", "?1")
            put("sec-fetch-mode", "navigate")
            put("sec-fetch-dest", "video")
            sanitized.forEach { (key, value) ->
                if (key.equals("User-Agent", ignoreCase = true)) {
                    userAgent = value
                } else {
                    // Remove existing case-insensitive duplicates before putting
                    keys.removeAll { it.equals(key, ignoreCase = true) }
                    put(key, value)
                }
            }
        }

        val streamingClient = createStreamingClient(
            rewriter = rewriter,
            allowPublicHttp = allowPublicHttpMediaStreams,
            extraInterceptor = extraInterceptor,
        )

        val httpFactory = OkHttpDataSource.Factory(streamingClient)
            .setUserAgent(userAgent)
            .apply {
                if (requestProperties.isNotEmpty()) {
                    setDefaultRequestProperties(requestProperties)
                }
            }

        return SafeMediaDataSourceFactory(
            httpDataSourceFactory = httpFactory,
            allowedSubtitleCacheDir = File(context.cacheDir, SUBTITLE_CACHE_DIR_NAME),
        )
    }

    /**
     * Media3 [LoadControl] with custom buffer durations:
     * - [MIN_BUFFER_MS] of 20 s.
     * - [MAX_BUFFER_MS] of 60 s.
     * - [BUFFER_FOR_PLAYBACK_MS] of 1.5 s before playback starts.
     * - [BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS] of 3 s before resuming after a stall.
     */
    fun createLoadControl(): LoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            MIN_BUFFER_MS,
            MAX_BUFFER_MS,
            BUFFER_FOR_PLAYBACK_MS,
            BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
        )
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()

    // ─────────────────────────────────────────────────────────────────────────
    // Safe data source factory
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Routes playback by URI scheme:
     * - `http` / `https` → the OkHttp-backed network source.
     * - `file` → ONLY if the resolved path falls under [allowedSubtitleCacheDir]
     *   (`cacheDir/seema_subtitles`).
     * - everything else (`content`, `data`, `rtsp`, `rtmp`, `ftp`, empty schemes, ...)
     *   is rejected with [StreamSecurityException].
     */
    private class SafeMediaDataSourceFactory(
        private val httpDataSourceFactory: DataSource.Factory,
        private val allowedSubtitleCacheDir: File,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource {
            return SafeMediaDataSource(
                httpDataSource = httpDataSourceFactory.createDataSource(),
                allowedSubtitleCacheDir = allowedSubtitleCacheDir,
            )
        }
    }

    private class SafeMediaDataSource(
        private val httpDataSource: DataSource,
        private val allowedSubtitleCacheDir: File,
    ) : DataSource {
        private val fileDataSource = FileDataSource()
        private var activeDataSource: DataSource? = null

        override fun addTransferListener(transferListener: TransferListener) {
            httpDataSource.addTransferListener(transferListener)
            fileDataSource.addTransferListener(transferListener)
        }

        override fun open(dataSpec: DataSpec): Long {
            val scheme = dataSpec.uri.scheme?.lowercase()
            when (scheme) {
                "http", "https" -> {
                    activeDataSource = httpDataSource
                }
                "file" -> {
                    val path = dataSpec.uri.path
                        ?: throw StreamSecurityException("Blocked empty file URI in media playback.")
                    if (!isInsideAllowedSubtitleDir(File(path), allowedSubtitleCacheDir)) {
                        throw StreamSecurityException("Blocked file:// URI outside app-private subtitle cache.")
                    }
                    activeDataSource = fileDataSource
                }
                else -> throw StreamSecurityException("Blocked unsupported media URI scheme: ${scheme ?: "none"}")
            }
            return requireNotNull(activeDataSource).open(dataSpec)
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val source = activeDataSource ?: return C.RESULT_END_OF_INPUT
            return source.read(buffer, offset, length)
        }

        override fun getUri(): Uri? = activeDataSource?.uri

        override fun getResponseHeaders(): Map<String, List<String>> =
            activeDataSource?.getResponseHeaders().orEmpty()

        override fun close() {
            try {
                activeDataSource?.close()
            } finally {
                activeDataSource = null
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Per-hop safe redirect interceptor
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Follows up to [MAX_REDIRECT_HOPS] redirects manually so each target URL
     * can be rewritten, validated, and stripped of credentials before the hop is made.
     */
    private class SafeStreamRedirectInterceptor(
        private val urlPolicy: ProviderUrlPolicy,
        private val rewriter: DomainOverrideRewriter,
        private val allowPublicHttp: Boolean,
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()

            val initialValidatedUrl = validateHopUrl(originalRequest.url.toString())
            val initialOrigin = ProviderUrlPolicy.originKey(initialValidatedUrl)
            val initialHost = initialValidatedUrl.host.lowercase()

            var currentRequest = rebuildSanitizedRequest(
                source = originalRequest,
                targetUrl = initialValidatedUrl,
                stripCredentials = false,
            )

            var response: Response
            var hops = 0
            while (true) {
                response = chain.proceed(currentRequest)
                val status = response.code
                val location = response.header("Location")

                if (status !in REDIRECT_STATUS_CODES || location.isNullOrBlank()) {
                    return response
                }

                response.close()

                if (hops >= MAX_REDIRECT_HOPS) {
                    throw StreamSecurityException("Stream request exceeded maximum redirects (${MAX_REDIRECT_HOPS}).")
                }
                hops += 1

                val resolved = currentRequest.url.resolve(location.trim())
                    ?: throw StreamSecurityException("Stream redirect returned invalid Location header.")
                val validatedNextUrl = validateHopUrl(resolved.toString())

                val crossHostOrOrigin = isCrossHostOrOrigin(
                    initialHost = initialHost,
                    initialOrigin = initialOrigin,
                    targetUrl = validatedNextUrl,
                )

                val nextMethod = when (status) {
                    303 -> "GET"
                    301, 302 -> if (currentRequest.method == "POST") "GET" else currentRequest.method
                    else -> currentRequest.method
                }
                val nextBody = if (nextMethod == "GET" && currentRequest.method != "GET") null else currentRequest.body

                currentRequest = currentRequest.newBuilder()
                    .url(validatedNextUrl)
                    .method(nextMethod, nextBody)
                    .build()
                    .let { nextReq ->
                        rebuildSanitizedRequest(
                            source = nextReq,
                            targetUrl = validatedNextUrl,
                            stripCredentials = crossHostOrOrigin,
                        )
                    }
            }
        }

        /**
         * Validate and rewrite a single hop URL.
         * Throws [StreamSecurityException] if the URL is blocked.
         */
        private fun validateHopUrl(rawUrl: String): HttpUrl {
            val rewritten = rewriter.rewrite(rawUrl)
            val allowHttpForHop = allowPublicHttp ||
                urlPolicy.allowLoopbackForTesting ||
                rewriter.allowsHttpForUrl(rewritten)
            return try {
                urlPolicy.validateUrl(rewritten, allowHttp = allowHttpForHop)
            } catch (cause: ProviderSecurityException) {
                throw StreamSecurityException(cause.message ?: "Blocked unsafe redirect target.", cause)
            }
        }

        /**
         * Rebuild the request for [targetUrl], sanitizing headers (hop-by-hop strip,
         * illegal-character strip), and removing credentialed headers when [stripCredentials] is true.
         */
        private fun rebuildSanitizedRequest(
            source: Request,
            targetUrl: HttpUrl,
            stripCredentials: Boolean,
        ): Request {
            val rawHeaders = mutableMapOf<String, String>()
            for (i in 0 until source.headers.size) {
                rawHeaders[source.headers.name(i)] = source.headers.value(i)
            }
            val sanitized = sanitizeStreamHeaders(rawHeaders).let {
                if (stripCredentials) ProviderHttpClient.stripSensitiveHeaders(it) else it
            }
            return source.newBuilder()
                .url(targetUrl)
                .apply {
                    // Rebuild headers from scratch to avoid leftovers of stripped ones
                    source.headers.names().forEach { removeHeader(it) }
                    sanitized.forEach { (key, value) -> header(key, value) }
                }
                .build()
        }
    }

    companion object {
        // Buffer durations (milliseconds)
        const val MIN_BUFFER_MS = 20_000
        const val MAX_BUFFER_MS = 60_000
        const val BUFFER_FOR_PLAYBACK_MS = 1_500
        const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 3_000

        // Network timeouts (seconds)
        const val CONNECT_TIMEOUT_SECONDS = 12L
        const val READ_TIMEOUT_SECONDS = 20L
        const val WRITE_TIMEOUT_SECONDS = 20L

        // Redirect cap
        const val MAX_REDIRECT_HOPS = 5

        const val SUBTITLE_CACHE_DIR_NAME = "seema_subtitles"

        private val REDIRECT_STATUS_CODES: Set<Int> = setOf(301, 302, 303, 307, 308)
        private val FORBIDDEN_HOP_BY_HOP_HEADERS: Set<String> = setOf(
            "host",
            "content-length",
            "transfer-encoding",
            "connection",
            "keep-alive",
            "te",
            "trailer",
            "upgrade",
            "proxy-connection",
        )

        /**
         * Sanitize stream request headers.
         *
         * - Trims header names and values.
         * - Drops hop-by-hop headers (`host`, `content-length`, etc.).
         * - Drops entries whose name is empty or contains characters outside visible ASCII,
         *   or whose value contains CR, LF, NUL, DEL or other control characters except tab
         *   (CRLF-injection defense).
         */
        fun sanitizeStreamHeaders(headers: Map<String, String>): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            headers.forEach { (rawKey, rawValue) ->
                val key = rawKey.trim()
                val value = rawValue.trim()
                if (key.isNotEmpty() &&
                    key.lowercase() !in FORBIDDEN_HOP_BY_HOP_HEADERS &&
                    key.none { ch ->
                        ch == '\r' || ch == '\n' || ch == '\u0000' ||
                            ch < 0x21.toChar() || ch > 0x7E.toChar()
                    } &&
                    value.none { ch ->
                        ch == '\r' || ch == '\n' || ch == '\u0000' ||
                            (ch < 0x20.toChar() && ch != '\t') || ch == '\u007f'
                    }
                ) {
                    out[key] = value
                }
            }
            return out
        }

        /**
         * Returns true if [targetUrl] is cross-host or cross-origin relative to [initialHost]
         * and [initialOrigin]. Sensitive headers are stripped in this case.
         */
        fun isCrossHostOrOrigin(
            initialHost: String,
            initialOrigin: String,
            targetUrl: HttpUrl,
        ): Boolean {
            val targetHost = targetUrl.host
            val targetOrigin = ProviderUrlPolicy.originKey(targetUrl)
            return !targetHost.equals(initialHost, ignoreCase = true) || targetOrigin != initialOrigin
        }

        /**
         * Strip credentials from [headers] only when the redirect target is cross-host or
         * cross-origin relative to [fromUrl].
         */
        fun stripCrossHostCredentials(
            headers: Map<String, String>,
            fromUrl: HttpUrl,
            toUrl: HttpUrl,
        ): Map<String, String> {
            val sanitized = sanitizeStreamHeaders(headers)
            val crossOrigin = isCrossHostOrOrigin(
                initialHost = fromUrl.host.lowercase(),
                initialOrigin = ProviderUrlPolicy.originKey(fromUrl),
                targetUrl = toUrl,
            )
            return if (crossOrigin) ProviderHttpClient.stripSensitiveHeaders(sanitized) else sanitized
        }

        /**
         * Returns true if [file] resolves under [allowedDir] after canonicalization.
         * Returns false if canonicalization fails.
         */
        fun isInsideAllowedSubtitleDir(file: File, allowedDir: File): Boolean =
            runCatching {
                val dirPath = allowedDir.canonicalPath.trimEnd(File.separatorChar)
                val filePath = file.canonicalPath
                filePath.startsWith("$dirPath${File.separator}")
            }.getOrElse { false }
    }
}
