/*
 * Checks for a newer build of this app, downloads its APK and hands it to the system package
 * installer. checkForUpdate takes build metadata from the bootstrap value, then from a Supabase
 * RPC, then from a GitHub release, and turns it into an AvailableAppUpdate. downloadApk stores
 * that update's APK under cacheDir/updates, and verifyAndInstallApk checks the file before
 * committing it through a PackageInstaller session. All network calls share one lazily built
 * OkHttpClient that strips credential headers from requests to hosts other than api.github.com.
 * Callers are expected to run check, download, then verify-and-install, in that order.
 */
package com.evnovia.app.core.updater

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import com.evnovia.app.BuildConfig
import com.evnovia.app.core.bootstrap.SeemaLatestBuildDto
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.postgrest.postgrest
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * App updater.
 *
 * Source of truth: Supabase Postgres RPC `get_latest_seema_build`, called with
 * the package name and platform `android_mobile_tv`.
 *
 * Fallback: GitHub latest release `release-meta.json` only.
 */
@Singleton
class SeemaReleaseUpdater @Inject constructor(
    @ApplicationContext private val context: Context,
    private val supabaseProvider: SeemaSupabaseProvider,
) {
    /**
     * Built on first access and then reused by the GitHub metadata fetches and by the APK
     * download.
     */
    val httpClient: OkHttpClient by lazy { buildHardenedUpdaterClient() }

    /**
     * Below Android O there is no per-app install-sources permission to query, so the method
     * reports true.
     */
    fun canRequestPackageInstalls(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }

    /**
     * Delegates to InstallStatusBus, which receives the application context so it can locate the
     * updates directory.
     */
    fun cleanupStaleUpdateFiles() = InstallStatusBus.cleanupUpdatesDir(context)

    /**
     * Runs on the IO dispatcher, and runCatching turns any thrown error into a failed Result. A
     * Result holding null means no usable build was found, or the newest build is not newer than
     * currentVersionCode.
     */
    suspend fun checkForUpdate(
        bootstrapLatestBuild: com.evnovia.app.core.bootstrap.SeemaLatestBuildDto? = null,
        minSupportedVersionCode: Int = 1,
        currentVersionCode: Int = BuildConfig.VERSION_CODE,
    ): Result<AvailableAppUpdate?> = withContext(Dispatchers.IO) {
        runCatching {
            // Sources are tried in order, and the first non-null one wins. A Supabase error yields
            // null and falls through to GitHub, while a GitHub IOException ends the check as a
            // failed Result.
            val (latest, source) = bootstrapLatestBuild?.let { it to "bootstrap" }
                ?: fetchLatestBuildFromSupabase()?.let { it to "supabase" }
                ?: fetchLatestBuildFromGitHubFallback()?.let { it to "github" }
                ?: return@runCatching null

            // Every source is checked here, including the bootstrap value, which was never
            // validated on its way in.
            UpdaterSecurityPolicy.validateBuildPackageName(
                remotePackageName = latest.packageName,
                expectedPackageName = context.packageName,
            )
            UpdaterSecurityPolicy.validateReleaseUrl(latest.apkDownloadUrl)

            // An equal version counts as no update. For example, latest 42 against current 42
            // returns null.
            if (latest.versionCode <= currentVersionCode) return@runCatching null

            // The mandatory flag is worked out by UpdaterSecurityPolicy from the current version,
            // the remote flag and minSupportedVersionCode, not copied from the remote flag
            // directly.
            AvailableAppUpdate(
                versionCode = latest.versionCode,
                versionName = latest.versionName,
                apkDownloadUrl = latest.apkDownloadUrl,
                expectedSha256 = latest.sha256,
                releaseNotesAr = latest.releaseNotesAr,
                releaseNotesEn = latest.releaseNotesEn,
                isMandatory = UpdaterSecurityPolicy.computeIsMandatory(currentVersionCode, latest.isMandatory, minSupportedVersionCode),
                source = source,
            )
        }
    }

    private suspend fun fetchLatestBuildFromSupabase(): com.evnovia.app.core.bootstrap.SeemaLatestBuildDto? {
        // Without a configured Supabase client this source is skipped, which lets GitHub act as
        // the fallback.
        val client = supabaseProvider.client ?: return null
        // Any RPC or decoding error is swallowed into null so that the GitHub fallback still runs.
        return runCatching {
            val result = client.postgrest.rpc(
                function = "get_latest_seema_build",
                parameters = buildJsonObject {
                    put("p_package_name", context.packageName)
                    put("p_platform", "android_mobile_tv")
                },
            )
            val data = result.data
            // An RPC that finds no row can return an empty body or the JSON literal null, and
            // decoding either would fail, so both map to null.
            if (data.isBlank() || data.trim() == "null") {
                null
            } else {
                result.decodeAs<com.evnovia.app.core.bootstrap.SeemaLatestBuildDto>()
            }
        }.getOrNull()
    }

    @Throws(IOException::class)
    private fun fetchLatestBuildFromGitHubFallback(): com.evnovia.app.core.bootstrap.SeemaLatestBuildDto? {
        val repo = BuildConfig.GITHUB_REPO.trim()
        // Only a plain owner/name pair is accepted. "owner/repo" passes, while "owner/repo/x" or a
        // value with spaces returns null before any request is made.
        if (!repo.matches(Regex("""^[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$"""))) return null

        val apiUrl = "${BuildConfig.GITHUB_API_URL}/repos/$repo/releases/latest"
        UpdaterSecurityPolicy.validateReleaseUrl(apiUrl)

        val apiRequest = Request.Builder()
            .url(apiUrl)
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "Seema-Updater/${BuildConfig.VERSION_NAME}")
            .get()
            .build()

        val raw = httpClient.newCall(apiRequest).execute().use { response ->
            if (response.code == 404) return null
            if (!response.isSuccessful) {
                throw IOException("GitHub releases API returned HTTP ${response.code}.")
            }
            val body = response.body ?: throw IOException("GitHub releases API returned an empty body.")
            readBoundedUtf8(body, MAX_METADATA_JSON_BYTES)
        }
        val release = seemaJson.decodeFromString(GitHubReleaseResponse.serializer(), raw)
        // Drafts and prereleases are never offered as updates.
        if (release.draft || release.prerelease) return null

        // A release without a release-meta.json asset yields no update, even if it has other
        // assets.
        val metaAsset = release.assets.firstOrNull { it.name == "release-meta.json" } ?: return null
        val metaUrl = metaAsset.browserDownloadUrl
        UpdaterSecurityPolicy.validateReleaseUrl(metaUrl)

        val metaRequest = Request.Builder()
            .url(metaUrl)
            .header("Accept", "application/json")
            .header("User-Agent", "Seema-Updater/${BuildConfig.VERSION_NAME}")
            .get()
            .build()

        val metaRaw = httpClient.newCall(metaRequest).execute().use { metaResponse ->
            if (!metaResponse.isSuccessful) {
                throw IOException("Failed to fetch release-meta.json (HTTP ${metaResponse.code}).")
            }
            val metaBody = metaResponse.body ?: throw IOException("release-meta.json response body was empty.")
            readBoundedUtf8(metaBody, MAX_METADATA_JSON_BYTES)
        }
        val meta = seemaJson.decodeFromString(GitHubReleaseMetaDto.serializer(), metaRaw)
        // A missing or blank package name in the metadata defaults to this app's own package, so
        // only an explicit, different name fails validation.
        val declaredPackage = meta.packageName?.trim().orEmpty().ifEmpty { context.packageName }
        UpdaterSecurityPolicy.validateBuildPackageName(declaredPackage, context.packageName)
        return com.evnovia.app.core.bootstrap.SeemaLatestBuildDto(
            platform = "android_mobile_tv",
            packageName = declaredPackage,
            versionName = meta.versionName,
            versionCode = meta.versionCode,
            apkDownloadUrl = meta.apkDownloadUrl,
            sha256 = meta.sha256,
            releaseNotesAr = meta.releaseNotesAr,
            releaseNotesEn = meta.releaseNotesEn,
            isMandatory = meta.isMandatory,
        )
    }

    /**
     * Switches to the IO dispatcher and passes the shared client to downloadApkTask. The returned
     * file is what verifyAndInstallApk expects.
     */
    suspend fun downloadApk(
        update: AvailableAppUpdate,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        downloadApkTask(
            update = update,
            context = context,
            httpClient = httpClient,
            onProgress = onProgress,
        )
    }

    suspend fun verifyAndInstallApk(
        apkFile: File,
        update: AvailableAppUpdate,
        currentVersionCode: Long = BuildConfig.VERSION_CODE.toLong(),
    ): ApkVerificationResult = withContext(Dispatchers.IO) {
        // Checks the file against the expected SHA-256 and the current version code before the
        // installer is involved.
        val result = ApkVerifier.verifyApkForInstall(
            context = context,
            apkFile = apkFile,
            expectedSha256 = update.expectedSha256,
            currentVersionCode = currentVersionCode,
        )
        // A failed file is deleted and returned without installing. A passing result is returned
        // only after the session has been committed.
        if (result is ApkVerificationResult.Failed) {
            runCatching { apkFile.delete() }
            return@withContext result
        }
        installApkWithSession(apkFile)
        result
    }

    /**
     * Streams the APK into a full-install session for this app's own package and commits it. The
     * outcome arrives later through PackageInstallStatusReceiver, not through this method's
     * return.
     */
    suspend fun installApkWithSession(apkFile: File) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(apkFile.length())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android S and later the session asks to install without prompting the user, where
            // the platform allows it.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }

        val sessionId = packageInstaller.createSession(params)
        var session: PackageInstaller.Session? = null
        try {
            session = packageInstaller.openSession(sessionId)
            session.openWrite("seema_update.apk", 0, apkFile.length()).use { output ->
                apkFile.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Cancellation is checked before each 64 KiB chunk, so a cancelled
                        // coroutine stops partway through and reaches the abandon path below.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                    }
                }
                // fsync makes sure the written bytes reach storage before the stream closes and
                // the session is committed.
                session.fsync(output)
            }

            // An explicit component plus setPackage keeps the status broadcast inside this app.
            val statusIntent = Intent("${context.packageName}.action.PACKAGE_INSTALL_STATUS").apply {
                component = ComponentName(context, PackageInstallStatusReceiver::class.java)
                setPackage(context.packageName)
            }
            // From Android S the mutability flag must be given. The installer fills in the status
            // extras, so the intent is mutable there.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using sessionId as the request code gives each session its own PendingIntent instead
            // of replacing an earlier one.
            val pendingIntent = PendingIntent.getBroadcast(context, sessionId, statusIntent, flags)

            // A last cancellation check, so a session cancelled after the copy is abandoned rather
            // than committed.
            currentCoroutineContext().ensureActive()
            session.commit(pendingIntent.intentSender)
        } catch (error: Throwable) {
            // Abandons both through the open session and by id, which covers a failure before
            // openSession returned. The original error is then rethrown.
            runCatching { session?.abandon() }
            runCatching { packageInstaller.abandonSession(sessionId) }
            throw error
        } finally {
            runCatching { session?.close() }
        }
    }

    companion object {
        /**
         * 250 MiB, which is 262,144,000 bytes. downloadApkTask applies it to both the declared
         * length and the streamed byte count.
         */
        const val MAX_APK_BYTES: Long = 250L * 1024L * 1024L
        /**
         * 2 MiB, which is 2,097,152 bytes, for the GitHub release JSON and for release-meta.json.
         */
        const val MAX_METADATA_JSON_BYTES = 2 * 1024 * 1024

        private val SENSITIVE_REDIRECT_HEADERS = setOf(
            "authorization",
            "cookie",
            "proxy-authorization",
        )

        /**
         * Reads the whole body into memory as UTF-8 and throws once the limit is passed.
         */
        @Throws(IOException::class)
        fun readBoundedUtf8(body: ResponseBody, maxBytes: Int = MAX_METADATA_JSON_BYTES): String {
            // contentLength is -1 when the size is unknown, so this early check passes and only
            // the counted stream enforces the limit.
            if (body.contentLength() > maxBytes) {
                throw IOException("Metadata response exceeds maximum permitted size ($maxBytes bytes).")
            }
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var total = 0
            body.byteStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    total += read
                    // The total is checked before writing, so at most one buffer past the limit is
                    // read and none of it is kept.
                    if (total > maxBytes) {
                        throw IOException("Metadata response stream exceeded maximum permitted size ($maxBytes bytes).")
                    }
                    output.write(buffer, 0, read)
                }
            }
            return output.toByteArray().toString(Charsets.UTF_8)
        }

        /**
         * Removes Authorization, Cookie and Proxy-Authorization from any request whose host is not
         * api.github.com. The match is case-insensitive. The original request object is returned
         * when nothing was removed.
         */
        fun sanitizeRequestHeadersForHost(request: Request): Request {
            if (!request.url.host.equals("api.github.com", ignoreCase = true)) {
                val builder = request.newBuilder()
                var changed = false
                request.headers.names().forEach { name ->
                    if (SENSITIVE_REDIRECT_HEADERS.contains(name.lowercase())) {
                        builder.removeHeader(name)
                        changed = true
                    }
                }
                return if (changed) builder.build() else request
            }
            return request
        }

        /**
         * As a network interceptor, the sanitizer sees every hop, including each redirect. For
         * example, a release asset redirected to another host loses those headers.
         */
        fun buildHardenedUpdaterClient(): OkHttpClient =
            OkHttpClient.Builder()
                .cache(null)
                .followRedirects(true)
                .followSslRedirects(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor { chain ->
                    chain.proceed(sanitizeRequestHeadersForHost(chain.request()))
                }
                .build()
    }
}

/**
 * Downloads [update]'s APK into cacheDir/updates, reporting progress from 0 to 1 when the size is
 * known. The URL passes the release URL policy first and the body is capped at MAX_APK_BYTES; a
 * partial file is deleted.
 */
@Throws(IOException::class)
private fun downloadApkTask(
    update: AvailableAppUpdate,
    context: Context,
    httpClient: OkHttpClient,
    onProgress: (Float) -> Unit,
): File {
    // The URL is checked again here because this function can be reached with any
    // AvailableAppUpdate, not only one returned by checkForUpdate.
    val url = UpdaterSecurityPolicy.validateReleaseUrl(update.apkDownloadUrl)
    val updatesDir = File(context.cacheDir, "updates").apply { mkdirs() }
    // The file name comes from the version name and code, so a second download of the same version
    // overwrites the same file.
    val apkFile = File(updatesDir, UpdaterSecurityPolicy.sanitizeApkFileName(update.versionName, update.versionCode))
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "Seema-Updater/${BuildConfig.VERSION_NAME}")
        .get()
        .build()
    httpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("APK download failed (HTTP ${response.code}).")
        // A value of -1 means the server sent no length. In that case progress is not reported
        // during the copy and only the final 1f call fires.
        val total = response.body.contentLength()
        if (total > SeemaReleaseUpdater.MAX_APK_BYTES) {
            throw IOException("APK exceeds maximum permitted size (${SeemaReleaseUpdater.MAX_APK_BYTES} bytes).")
        }
        try {
            response.body.byteStream().use { input ->
                apkFile.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var written = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        written += read
                        if (written > SeemaReleaseUpdater.MAX_APK_BYTES) {
                            throw IOException("APK stream exceeded maximum permitted size (${SeemaReleaseUpdater.MAX_APK_BYTES} bytes).")
                        }
                        output.write(buffer, 0, read)
                        // Progress is the fraction written. For example, 25 MB of 100 MB reports
                        // 0.25.
                        if (total > 0) onProgress(written.toFloat() / total)
                    }
                }
            }
        } catch (error: IOException) {
            // Only IOExceptions, including the size-limit ones above, delete the partial file
            // before rethrowing.
            apkFile.delete()
            throw error
        }
    }
    // Sent after the response has closed, so callers always see completion at 1, even when the
    // size was unknown.
    onProgress(1f)
    return apkFile
}
