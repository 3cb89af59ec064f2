/*
 * Keeps the set of loaded CS3 plugins in step with the bootstrap source list. It takes sources
 * whose adapter type is cs3_plugin and that have a download URL, and unloads plugins that are no
 * longer listed. Unchanged plugins are kept and only have their domain override adjusted; the rest
 * are downloaded, validated, stored read-only and loaded. requestSync folds bursts of lists into
 * one background worker that calls syncFromBootstrapSources, which holds a mutex so only one sync
 * touches loadedBySourceId and the plugin directory at a time. Progress is published through
 * syncState, whose syncRevision rises only when the loaded set or the error map changes.
 */
package com.evnovia.app.core.cs3

import android.content.Context
import android.util.Log
import com.elvarex.cloudstream3.MainAPI
import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.provider.model.ProviderSecurityException
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.provider.net.SafeModeManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class Cs3PluginSyncManager
/**
 * Takes every collaborator directly. The defaults build the DNS resolver, the redirect-free
 * download client and an IO scope with a SupervisorJob, so a failing launched job does not cancel
 * the scope.
 */
internal constructor(
    private val pluginsDir: File,
    private val cs3RuntimeHost: Cs3RuntimeHost,
    private val dexLoader: Cs3DexLoader,
    private val safeModeManager: SafeModeManager,
    private val urlPolicy: ProviderUrlPolicy,
    private val dnsResolver: ProviderDnsResolver = ProviderDnsResolver(urlPolicy),
    private val downloadClient: OkHttpClient = buildDownloadClient(dnsResolver),
    private val syncScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    // Puts the plugin directory under the app files dir, using the application context when there
    // is one, and builds the download client from the injected resolver; syncScope keeps its
    // default.
    @Inject
    constructor(
        @ApplicationContext context: Context,
        cs3RuntimeHost: Cs3RuntimeHost,
        dexLoader: Cs3DexLoader,
        safeModeManager: SafeModeManager,
        urlPolicy: ProviderUrlPolicy,
        dnsResolver: ProviderDnsResolver,
    ) : this(
        pluginsDir = File((context.applicationContext ?: context).filesDir, CS3_PLUGINS_DIR_NAME),
        cs3RuntimeHost = cs3RuntimeHost,
        dexLoader = dexLoader,
        safeModeManager = safeModeManager,
        urlPolicy = urlPolicy,
        dnsResolver = dnsResolver,
        downloadClient = buildDownloadClient(dnsResolver),
    )
    // Records what was loaded, the trimmed URL and version that produced it, and the override
    // applied now. originalMainUrls holds each API's mainUrl as read right after loading, and is
    // used to restore it when the override is removed.
    private data class LoadedPluginEntry(
        val loaded: Cs3LoadedPlugin,
        val downloadUrl: String,
        val version: Int,
        val customDomainOverride: String?,
        val originalMainUrls: Map<MainAPI, String>,
    )

    // Serializes whole syncs and is held across downloads, so a second call waits until the first
    // has finished.
    private val syncMutex = Mutex()
    // Written from parallel syncSinglePlugin coroutines and read by the getters from other
    // threads, hence the concurrent map.
    private val loadedBySourceId = ConcurrentHashMap<String, LoadedPluginEntry>()

    fun getLoadedApis(sourceId: String): List<MainAPI> = loadedBySourceId[sourceId]?.loaded?.registeredApis ?: emptyList()

    fun getLoadedPlugin(sourceId: String): Cs3LoadedPlugin? = loadedBySourceId[sourceId]?.loaded

    // Holds the sync progress and result; reset to a fresh state on each sync only through the
    // assignments and updates below.
    private val _syncState = MutableStateFlow(Cs3SyncState())
    val syncState: StateFlow<Cs3SyncState> = _syncState.asStateFlow()

    // ── Debounce / coalescing state ──────────────────────────────────────────────
    // The latest source list submitted via requestSync().  Written under `pendingLock`
    // so reads on the worker thread are always consistent.
    private val pendingLock = Any()
    // A null value means no list is waiting; a non-null value is the newest list not yet handed to
    // the worker.
    private var pendingSources: List<PublicManagedSourceDto>? = null
    // True while a worker coroutine is looping. It is read and written only under pendingLock.
    private var workerRunning = false

    /**
     * Called whenever a fresh bootstrap source list arrives.
     *
     * **Coalescing guarantee**: only one sync ever runs at a time. If a new request
     * arrives while a sync is already in flight, the source list is stored as "pending"
     * and will be picked up when the current sync finishes.
     *
     * The sync itself runs on [syncScope]; this method returns immediately.
     */
    fun requestSync(sources: List<PublicManagedSourceDto>) {
        synchronized(pendingLock) {
            // Always overwrite pending — latest snapshot wins, older ones are dropped.
            pendingSources = sources
            // The worker re-reads pendingSources before it exits, so this request is still served
            // without another launch.
            if (workerRunning) {
                // A sync is already in flight; the worker loop will pick up pendingSources
                // once it finishes. No extra thread is spawned.
                return
            }
            workerRunning = true
        }
        // Launched after the lock is released, so the caller never waits on a sync.
        syncScope.launch {
            while (true) {
                // Taking the list, clearing it and clearing workerRunning happen in one locked
                // block. A racing requestSync therefore either sees the flag still set and leaves
                // its list for this loop, or sees it cleared and starts a new worker, so no list
                // is stranded.
                val toSync = synchronized(pendingLock) {
                    val next = pendingSources
                    pendingSources = null
                    if (next == null) workerRunning = false
                    next
                } ?: break  // no more pending work → worker exits cleanly
                // Failures are swallowed so the loop moves on to the next pending list. Results
                // reach observers through syncState.
                runCatching { syncFromBootstrapSources(toSync) }
            }
        }
    }

    suspend fun syncFromBootstrapSources(sources: List<PublicManagedSourceDto>): Cs3SyncState =
        syncMutex.withLock {
            // For example, a source with adapterType "CS3_PLUGIN" and a non-blank URL is kept,
            // while one with a blank URL is dropped and is treated as stale below if it was
            // loaded.
            val desired = sources.filter { dto ->
                dto.adapterType.equals("cs3_plugin", ignoreCase = true) &&
                    !dto.cs3DownloadUrl.isNullOrBlank()
            }
            val desiredById = desired.associateBy(PublicManagedSourceDto::id)

            // Snapshots taken before any change, so the final revision can compare the loaded ids
            // and errors against them.
            val beforeLoadedIds = loadedBySourceId.keys.toSet()
            val beforeErrors = _syncState.value.errorsBySourceId
            // Starts empty, so errors from sources that now succeed or are no longer listed drop
            // out. It is concurrent because parallel plugin loads write into it.
            val nextErrors = ConcurrentHashMap<String, String>()
            var didLoadedSetChange = false

            val staleIds = loadedBySourceId.keys.filterNot(desiredById::containsKey)
            // For each source that is no longer listed: unload it, delete its read-only file and
            // clear its safe-mode error.
            for (sourceId in staleIds) {
                val removed = loadedBySourceId.remove(sourceId) ?: continue
                runCatching { dexLoader.unloadPlugin(removed.loaded) }
                deleteReadOnlySafe(File(removed.loaded.filePath))
                safeModeManager.clearCs3PluginError(sourceId)
                didLoadedSetChange = true
            }

            // When nothing is desired, the revision goes up only if something was unloaded or
            // errors existed before; an empty list followed by another empty list keeps the same
            // revision.
            if (desired.isEmpty()) {
                cleanupOrphanedFiles()
                val errorsChanged = beforeErrors.isNotEmpty()
                val revision = if (
                    !didLoadedSetChange &&
                    !errorsChanged
                ) {
                    _syncState.value.syncRevision
                } else {
                    _syncState.value.syncRevision + 1L
                }
                return@withLock Cs3SyncState(
                    isSyncing = false,
                    totalPlugins = 0,
                    completedPlugins = 0,
                    loadedSourceIds = emptySet(),
                    errorsBySourceId = emptyMap(),
                    syncRevision = revision,
                ).also { _syncState.value = it }
            }

            val syncTotalCount = desired.size
            val syncCompletedCount = AtomicInteger(0)
            val toLoad = mutableListOf<PublicManagedSourceDto>()

            for (dto in desired) {
                val existing = loadedBySourceId[dto.id]
                val desiredUrl = dto.cs3DownloadUrl!!.trim()
                val targetDomainOverride = normalizeDomainOverride(dto.customDomainOverride)
                // Reuse requires the same trimmed URL, the same version and the file still on
                // disk. Any difference sends the source to a full reload.
                val unchanged = existing != null &&
                    existing.downloadUrl == desiredUrl &&
                    existing.version == dto.version &&
                    File(existing.loaded.filePath).isFile

                if (unchanged) {
                    // Holds when the override is being removed and every recorded original URL
                    // equals that override, so restoring would only write the override back. The
                    // source is reloaded to get the plugin's own URLs instead. With no registered
                    // APIs, all() is true, so this case also reloads.
                    val clearedInitialOverride = targetDomainOverride == null &&
                        existing!!.customDomainOverride != null &&
                        existing.originalMainUrls.all { (_, originalUrl) -> originalUrl == existing.customDomainOverride }
                    if (clearedInitialOverride) {
                        toLoad.add(dto)
                    } else {
                        // A changed override is applied in place on the live APIs, with no
                        // download or reload.
                        if (existing!!.customDomainOverride != targetDomainOverride) {
                            applyOrRestoreDomainOverride(
                                apis = existing.loaded.registeredApis,
                                originalMainUrls = existing.originalMainUrls,
                                targetDomainOverride = targetDomainOverride,
                            )
                            loadedBySourceId[dto.id] = LoadedPluginEntry(
                                loaded = existing.loaded,
                                downloadUrl = existing.downloadUrl,
                                version = existing.version,
                                customDomainOverride = targetDomainOverride,
                                originalMainUrls = existing.originalMainUrls,
                            )
                            didLoadedSetChange = true
                        }
                        // Unchanged plugins count as completed at once, so progress starts above
                        // zero when some plugins are reused.
                        syncCompletedCount.incrementAndGet()
                    }
                    continue
                } else {
                    toLoad.add(dto)
                }
            }

            // Every desired plugin was reused. Errors are cleared, and the revision rises only if
            // an override changed, a stale plugin was removed or errors existed before.
            if (toLoad.isEmpty()) {
                cleanupOrphanedFiles()
                val errorsChanged = beforeErrors.isNotEmpty()
                val revision = if (
                    !didLoadedSetChange &&
                    !errorsChanged
                ) {
                    _syncState.value.syncRevision
                } else {
                    _syncState.value.syncRevision + 1L
                }
                val nextLoadedIds = loadedBySourceId.keys.toSet()
                return@withLock Cs3SyncState(
                    isSyncing = false,
                    totalPlugins = syncTotalCount,
                    completedPlugins = syncTotalCount,
                    loadedSourceIds = nextLoadedIds,
                    errorsBySourceId = emptyMap(),
                    syncRevision = revision,
                ).also { _syncState.value = it }
            }

            // Published before any download, so observers see isSyncing with the counts of reused
            // plugins.
            _syncState.value = _syncState.value.copy(
                isSyncing = true,
                totalPlugins = syncTotalCount,
                completedPlugins = syncCompletedCount.get(),
                loadedSourceIds = loadedBySourceId.keys.toSet(),
            )

            if (!pluginsDir.exists()) {
                pluginsDir.mkdirs()
            }

            // Initialize CS3 runtime host once per batch.
            cs3RuntimeHost.initialize()

            // At most MAX_PARALLEL_DOWNLOADS (3) plugins download and load at the same time.
            val semaphore = Semaphore(permits = MAX_PARALLEL_DOWNLOADS)
            val newlyLoadedCount = AtomicInteger(0)

            // coroutineScope returns only after every launched load finishes. syncSinglePlugin
            // catches its own failures, so one bad plugin does not cancel its siblings, while
            // cancellation still propagates.
            withContext(Dispatchers.IO) {
                coroutineScope {
                    for (dto in toLoad) {
                        launch {
                            semaphore.withPermit {
                                val success = syncSinglePlugin(dto, nextErrors)
                                if (success) {
                                    newlyLoadedCount.incrementAndGet()
                                }
                                syncCompletedCount.incrementAndGet()
                                // update applies its change atomically, so concurrent completions
                                // do not overwrite each other's counts.
                                _syncState.update {
                                    it.copy(
                                        completedPlugins = syncCompletedCount.get(),
                                        loadedSourceIds = loadedBySourceId.keys.toSet(),
                                        errorsBySourceId = nextErrors.toMap(),
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Runs after all loads, so files replaced by new versions and temp files left by
            // failures are removed.
            cleanupOrphanedFiles()

            val nextLoadedIds = loadedBySourceId.keys.toSet()
            val nextErrorsMap = nextErrors.toMap()
            val errorsChanged = nextErrorsMap != beforeErrors
            val loadedIdsChanged = nextLoadedIds != beforeLoadedIds
            // For example, a resync where every plugin was reused and the errors match the
            // previous run keeps the revision. Any plugin reloaded successfully raises it, even if
            // the loaded id set stays the same.
            val revisionChanged = didLoadedSetChange ||
                newlyLoadedCount.get() > 0 ||
                loadedIdsChanged ||
                errorsChanged
            val nextRevision = if (revisionChanged) {
                _syncState.value.syncRevision + 1L
            } else {
                _syncState.value.syncRevision
            }
            Cs3SyncState(
                isSyncing = false,
                totalPlugins = syncTotalCount,
                completedPlugins = syncTotalCount,
                loadedSourceIds = nextLoadedIds,
                errorsBySourceId = nextErrorsMap,
                syncRevision = nextRevision,
            ).also { _syncState.value = it }
        }

    // Downloads or reuses one plugin file, loads it and records it. It returns true on success. On
    // failure it returns false after storing the message in errorsOut and recording a crash, and
    // on cancellation it rethrows.
    private suspend fun syncSinglePlugin(
        dto: PublicManagedSourceDto,
        errorsOut: ConcurrentHashMap<String, String>,
    ): Boolean {
        // The caller passes only sources with a non-blank URL, so the empty fallback is not
        // expected to be reached.
        val desiredUrl = dto.cs3DownloadUrl?.trim() ?: ""
        val targetFile = buildVersionedTargetFile(
            pluginsDir = pluginsDir,
            internalName = dto.internalName,
            version = dto.version,
            downloadUrl = desiredUrl,
        )
        // The temp file sits next to the target with a .tmp suffix, which cleanupOrphanedFiles
        // also removes.
        val tempFile = File(pluginsDir, "${targetFile.name}.tmp")
        val targetDomainOverride = normalizeDomainOverride(dto.customDomainOverride)

        try {
            // Disk-drift recovery: if the verified file already exists on disk
            // (e.g. from a previous interrupted session), skip re-download.
            val existingTarget = targetFile.takeIf(File::isFile)
            // A file already on disk is reused only if its manifest validates. An invalid file is
            // deleted and downloaded again.
            val reuseLocalFile = existingTarget != null &&
                runCatching {
                    AndroidCs3DexLoader.parseAndValidateManifest(existingTarget)
                }.isSuccess

            if (!reuseLocalFile) {
                // Clean up any orphaned temp from a prior interrupted download.
                if (targetFile.exists()) {
                    deleteReadOnlySafe(targetFile)
                }
                if (tempFile.exists()) {
                    deleteReadOnlySafe(tempFile)
                }
                downloadCs3ToTempFile(downloadUrl = desiredUrl, tempFile = tempFile)
                // Validation happens before the move, so a malformed download never takes the
                // target name.
                AndroidCs3DexLoader.parseAndValidateManifest(tempFile) // throws on malformed
                atomicMoveFile(source = tempFile, target = targetFile)
            }

            // Also applied to reused files. If the file stays writable, enforceReadOnly deletes it
            // and throws, and the catch below records the failure.
            enforceReadOnly(targetFile)

            // The old instance is unloaded before the new load. Its file is kept when the path is
            // the same, which happens when the URL and version match, as in the cleared-override
            // reload.
            loadedBySourceId.remove(dto.id)?.let { old ->
                runCatching { dexLoader.unloadPlugin(old.loaded) }
                val oldFile = File(old.loaded.filePath)
                // Only delete if the old file is different from the new one.
                if (oldFile.canonicalPath != targetFile.canonicalPath) {
                    deleteReadOnlySafe(oldFile)
                }
            }

            val loaded = dexLoader.loadPlugin(targetFile, dto)
            // Each URL is captured before any override is applied, so the restore has the plugin's
            // own value.
            val originalMainUrls = HashMap<MainAPI, String>(loaded.registeredApis.size)
            for (providerApi in loaded.registeredApis) {
                originalMainUrls[providerApi] = providerApi.mainUrl
                if (targetDomainOverride != null) {
                    providerApi.mainUrl = targetDomainOverride
                }
            }
            loadedBySourceId[dto.id] = LoadedPluginEntry(
                loaded = loaded,
                downloadUrl = desiredUrl,
                version = dto.version,
                customDomainOverride = targetDomainOverride,
                originalMainUrls = originalMainUrls,
            )
            // A successful load clears any crash recorded for this source earlier.
            safeModeManager.clearCs3PluginError(dto.id)
            return true
        } catch (cancelled: CancellationException) {
            deleteReadOnlySafe(tempFile)
            throw cancelled
        } catch (t: Throwable) {
            deleteReadOnlySafe(tempFile)
            // Uses the message, or the exception class name when it is blank, capped at 240
            // characters for the error map and the crash record.
            val reason = t.message?.takeIf(String::isNotBlank) ?: t::class.java.simpleName
            val compactMessage = reason.take(240)
            // Wrapped in runCatching so a failure while logging cannot replace the error being
            // recorded.
            runCatching {
                Log.w("SeemaCs3", "syncSinglePlugin(${dto.internalName}) failed: $compactMessage", t)
            }
            errorsOut[dto.id] = compactMessage
            safeModeManager.recordCs3PluginCrash(dto.id, compactMessage)
            return false
        }
    }

    private suspend fun downloadCs3ToTempFile(
        downloadUrl: String,
        tempFile: File,
    ) {
        // The first URL passes the policy before any request is made.
        var currentUrl = validateDownloadUrl(downloadUrl)

        // Runs at most MAX_REDIRECT_HOPS + 1 = 6 requests: the original plus 5 redirects. A
        // redirect received on step 5, the sixth request, throws instead of following.
        repeat(MAX_REDIRECT_HOPS + 1) { redirectStep ->
            currentCoroutineContext().ensureActive()
            val request = Request.Builder()
                .url(currentUrl)
                .header("User-Agent", "SeemaAndroid/1.0 (+https://app-site.example)")
                .get()
                .build()

            // use closes the response on every exit, including the return@use after a redirect.
            downloadClient.newCall(request).execute().use { response ->
                if (response.code in REDIRECT_STATUS_CODES) {
                    val locationHeader = response.header("Location")
                        ?.takeIf(String::isNotBlank)
                    if (locationHeader != null) {
                        if (redirectStep >= MAX_REDIRECT_HOPS) {
                            throw ProviderSecurityException(
                                "CS3 download exceeded max redirects ($MAX_REDIRECT_HOPS).",
                            )
                        }
                        // A relative Location such as a bare path resolves against the current URL
                        // before it is checked by the policy again.
                        val nextUrl = currentUrl.resolve(locationHeader.trim())
                            ?: throw ProviderSecurityException("Invalid redirect Location header in CS3 download.")
                        currentUrl = validateDownloadUrl(nextUrl.toString())
                        // Ends only this attempt; the loop continues with the new URL.
                        return@use
                    }
                }

                if (!response.isSuccessful) {
                    throw IOException("Failed to download .cs3 plugin (HTTP ${response.code}).")
                }

                val body = response.body
                    ?: throw IOException("Empty response body while downloading .cs3 plugin.")
                // contentLength is -1 when unknown, in which case only the streaming cap below
                // applies.
                val declaredLength = body.contentLength()
                if (declaredLength > MAX_CS3_FILE_BYTES) {
                    throw IOException(
                        "CS3 archive exceeds 30 MiB cap ($declaredLength > $MAX_CS3_FILE_BYTES bytes).",
                    )
                }

                tempFile.parentFile?.mkdirs()
                var totalWritten = 0L
                val buffer = ByteArray(16384)
                body.byteStream().use { input ->
                    tempFile.outputStream().use { output ->
                        while (true) {
                            // Checks for cancellation on every chunk, so a cancelled sync stops
                            // mid-download and the catch in syncSinglePlugin deletes the temp
                            // file.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read <= 0) {
                                break
                            }
                            totalWritten += read
                            // Counted before the write, so the chunk that crosses the cap is never
                            // written to disk.
                            if (totalWritten > MAX_CS3_FILE_BYTES) {
                                throw IOException(
                                    "CS3 download stream exceeded 30 MiB hard cap ($MAX_CS3_FILE_BYTES bytes).",
                                )
                            }
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                    }
                }
                // A successful response with an empty body is rejected, not saved.
                if (totalWritten <= 0L) {
                    throw IOException("Downloaded .cs3 file was 0 bytes.")
                }
                return
            }
        }
        throw ProviderSecurityException("CS3 download exceeded redirect limit.")
    }

    private fun validateDownloadUrl(rawUrl: String): HttpUrl {
        // Loopback http addresses get special treatment only when the policy allows loopback for
        // testing.
        val isLoopbackHttp = urlPolicy.allowLoopbackForTesting && isLoopbackHttpUrl(rawUrl)
        return urlPolicy.validateUrl(rawUrl, isLoopbackHttp)
    }

    private fun cleanupOrphanedFiles() {
        // Nothing to clean when the directory was never created.
        if (!pluginsDir.isDirectory) {
            return
        }
        // Canonical paths are compared so that different spellings of the same path still match a
        // loaded entry.
        val desiredCanonicalPaths = loadedBySourceId.values
            .mapNotNull { entry -> runCatching { File(entry.loaded.filePath).canonicalPath }.getOrNull() }
            .toSet()
        pluginsDir.listFiles()
            ?.asSequence()
            ?.filter { it.isFile && (it.name.endsWith(".cs3") || it.name.endsWith(".tmp")) }
            ?.forEach { file ->
                val canonicalPath = runCatching { file.canonicalPath }.getOrNull() ?: return@forEach
                if (canonicalPath !in desiredCanonicalPaths) {
                    deleteReadOnlySafe(file)
                }
            }
    }

    // With a null target, each API gets back its recorded original URL, or keeps its current one
    // if it is missing from the map. Otherwise every API gets the override.
    private fun applyOrRestoreDomainOverride(
        apis: List<MainAPI>,
        originalMainUrls: Map<MainAPI, String>,
        targetDomainOverride: String?,
    ) {
        for (api in apis) {
            api.mainUrl = if (targetDomainOverride == null) {
                originalMainUrls[api] ?: api.mainUrl
            } else {
                targetDomainOverride
            }
        }
    }

    companion object {
        const val CS3_PLUGINS_DIR_NAME = "cs3_plugins"
        /**
         * 30 MiB, which is 31,457,280 bytes, for both the declared length and the streamed byte
         * count.
         */
        const val MAX_CS3_FILE_BYTES: Long = 30L * 1024L * 1024L
        const val MAX_PARALLEL_DOWNLOADS = 3
        const val DOWNLOAD_TIMEOUT_SECONDS = 30L
        const val MAX_REDIRECT_HOPS = 5
        private val REDIRECT_STATUS_CODES = setOf(301, 302, 303, 307, 308)
        private val UNSAFE_FILENAME_CHARS = Regex("[^A-Za-z0-9._-]")

        /**
         * Trims spaces and trailing slashes and turns an empty result into null. For example, "  /
         * " becomes "/", then "", then null, which means no override.
         */
        internal fun normalizeDomainOverride(raw: String?): String? {
            return raw?.trim()
                ?.trimEnd('/')
                ?.takeIf(String::isNotEmpty)
        }

        /**
         * For example, internalName " My Plugin! " with version -3 becomes
         * "My_Plugin_0_<hash>.cs3": unsafe characters turn into underscores, edge underscores are
         * trimmed, and negative versions become 0. A different URL gives a different hash and so a
         * different file.
         */
        internal fun buildVersionedTargetFile(
            pluginsDir: File,
            internalName: String,
            version: Int,
            downloadUrl: String,
        ): File {
            val safeInternalName = internalName.trim()
                .replace(UNSAFE_FILENAME_CHARS, "_")
                .trim('_')
                .take(64)
                .ifEmpty { "plugin" }
            val safeVersion = version.coerceAtLeast(0)
            val shortUrlHash = sha256Prefix8(downloadUrl.trim())
            return File(pluginsDir, "${safeInternalName}_${safeVersion}_$shortUrlHash.cs3")
        }

        /**
         * Hex-encodes the first 4 digest bytes as 8 lowercase characters. For example, a byte 0xAB
         * gives part 171, whose high nibble 10 maps to 'a' and low nibble 11 maps to 'b'.
         */
        internal fun sha256Prefix8(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
            return buildString(8) {
                for (i in 0 until 4) {
                    val part = digest[i].toInt() and 0xFF
                    append("0123456789abcdef"[part ushr 4])
                    append("0123456789abcdef"[part and 0x0F])
                }
            }
        }

        /**
         * Clears write permission for all users, then checks it. A file that is still writable is
         * deleted and a SecurityException is thrown.
         */
        internal fun enforceReadOnly(file: File) {
            file.setWritable(false, false)
            file.setReadOnly()
            if (AndroidCs3DexLoader.hasWritePermission(file)) {
                deleteReadOnlySafe(file)
                throw SecurityException("Unable to enforce read-only permission on .cs3 file: ${file.name}")
            }
        }

        /**
         * Write permission is restored first because files here are made read-only. Failures of
         * either step are ignored.
         */
        internal fun deleteReadOnlySafe(file: File) {
            if (!file.exists()) {
                return
            }
            runCatching { file.setWritable(true) }
            runCatching { file.delete() }
        }

        /**
         * Tries a rename first. If that fails, it copies the bytes into the target and deletes the
         * source. An existing target is removed first so the rename is not blocked by it.
         */
        private fun atomicMoveFile(source: File, target: File) {
            if (target.exists()) {
                deleteReadOnlySafe(target)
            }
            if (!source.renameTo(target)) {
                source.inputStream().use { input ->
                    target.outputStream().use { output ->
                        input.copyTo(output)
                        output.flush()
                    }
                }
                deleteReadOnlySafe(source)
            }
        }

        /**
         * No cookies, no cache and no automatic redirects, so every hop goes through
         * validateDownloadUrl. All hosts resolve through the policy-aware DNS resolver, with
         * 30-second timeouts.
         */
        internal fun buildDownloadClient(dnsResolver: ProviderDnsResolver): OkHttpClient =
            OkHttpClient.Builder()
                .cookieJar(CookieJar.NO_COOKIES)
                .cache(null)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .dns(dnsResolver)
                .build()

        private fun isLoopbackHttpUrl(rawUrl: String): Boolean {
            val normalized = rawUrl.trim().lowercase(Locale.ROOT)
            if (!normalized.startsWith("http://")) {
                return false
            }
            val withoutScheme = normalized.removePrefix("http://")
            val authority = withoutScheme.substringBefore('/').substringBefore('?').substringBefore('#')
            val host = if (authority.startsWith("[")) {
                authority.substringAfter('[').substringBefore(']')
            } else {
                authority.substringBefore(':')
            }
            return host == "127.0.0.1" || host == "localhost" || host == "::1"
        }
    }
}
