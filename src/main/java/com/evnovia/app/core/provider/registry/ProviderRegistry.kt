/*
 * Turns a catalog of managed source configs into live provider adapters and publishes them, in
 * display order, as observable state together with the ordered configs, per-source load errors and
 * a revision counter. Each rebuild sorts the sources, asks the CS3 sync manager for a sync when
 * the set of cs3_plugin sources has changed, and then reuses any cached adapter whose config
 * fingerprint still matches. Plugin sources produce one adapter per API registered by their loaded
 * bundle. Other sources produce a single REST, Stremio or QuickJS adapter. All cache and
 * bookkeeping state is guarded by one lock, and a background collector reruns the rebuild whenever
 * the CS3 sync revision moves.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.cs3.Cs3InMemoryCookieJar
import com.evnovia.app.core.cs3.Cs3MainApiAdapter
import com.evnovia.app.core.cs3.Cs3PluginSyncManager
import com.evnovia.app.core.provider.adapters.QuickJsRuntimeEngine
import com.evnovia.app.core.provider.adapters.QuickJsSandboxProvider
import com.evnovia.app.core.provider.adapters.RestJsonProvider
import com.evnovia.app.core.provider.adapters.StremioAddonProvider
import com.evnovia.app.core.provider.adapters.VerifiedScriptCache
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.core.provider.net.SourceCircuitBreaker
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * Thread-safe provider registry that caches adapters and rebuilds only entries whose fingerprint changed.
 */
@Singleton
class ProviderRegistry private constructor(
    private val httpClient: ProviderHttpClient,
    private val scriptCache: VerifiedScriptCache,
    private val runtimeEngine: QuickJsRuntimeEngine,
    private val safeModeManager: SafeModeManager,
    private val circuitBreaker: SourceCircuitBreaker,
    private val cs3PluginSyncManager: Cs3PluginSyncManager?,
    private val cs3CookieJar: Cs3InMemoryCookieJar?,
    // Only distinguishes this constructor's JVM signature from the injected one.
    @Suppress("UNUSED_PARAMETER") internalMarker: Int,
) {
    /**
     * Used for injection. It always supplies a CS3 sync manager and cookie jar, so the revision
     * observer in init is started.
     */
    @Inject
    constructor(
        httpClient: ProviderHttpClient,
        scriptCache: VerifiedScriptCache,
        runtimeEngine: QuickJsRuntimeEngine,
        safeModeManager: SafeModeManager,
        circuitBreaker: SourceCircuitBreaker,
        cs3PluginSyncManager: Cs3PluginSyncManager,
        cs3CookieJar: Cs3InMemoryCookieJar,
    ) : this(httpClient, scriptCache, runtimeEngine, safeModeManager, circuitBreaker, cs3PluginSyncManager, cs3CookieJar, 0)

    /**
     * Builds a registry without CS3 support. Here cs3_plugin sources never find loaded APIs and
     * never get a sync error, so they yield no provider and no load error.
     */
    constructor(
        httpClient: ProviderHttpClient,
        scriptCache: VerifiedScriptCache,
        runtimeEngine: QuickJsRuntimeEngine,
        safeModeManager: SafeModeManager,
        circuitBreaker: SourceCircuitBreaker,
    ) : this(httpClient, scriptCache, runtimeEngine, safeModeManager, circuitBreaker, null, null, 0)

    /**
     * Runs the CS3 revision collector off the caller's thread. SupervisorJob keeps a failed child
     * from cancelling the scope.
     */
    private val observerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private data class CachedEntry(
        val fingerprint: String,
        val provider: SeemaProvider,
    )

    /**
     * Guards cacheById, lastRawSources and lastTriggeredCs3Signature. Every read or write of them
     * happens inside synchronized(lock).
     */
    private val lock = Any()
    /**
     * Insertion order follows the sorted rebuild order, which the key-list comparison after each
     * rebuild relies on.
     */
    private val cacheById = linkedMapOf<String, CachedEntry>()

    /** Last ordered source list passed to [updateFromSources] (bootstrap order). */
    private var lastRawSources: List<PublicManagedSourceDto> = emptyList()

    /** Catalog signature last acted on (triggers [Cs3PluginSyncManager.requestSync]). */
    private var lastTriggeredCs3Signature: String? = null

    /**
     * Holds the providers in the same order as sourceConfigs. A CS3 source's extra API adapters
     * follow directly after its primary one.
     */
    private val _activeProviders = MutableStateFlow<List<SeemaProvider>>(emptyList())
    val activeProviders: StateFlow<List<SeemaProvider>> = _activeProviders.asStateFlow()

    /** Ordered source DTOs. */
    private val _sourceConfigs = MutableStateFlow<List<PublicManagedSourceDto>>(emptyList())
    val sourceConfigs: StateFlow<List<PublicManagedSourceDto>> = _sourceConfigs.asStateFlow()

    /** Load/sync errors keyed by [PublicManagedSourceDto.id]. */
    private val _loadErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val loadErrors: StateFlow<Map<String, String>> = _loadErrors.asStateFlow()

    /** Incremented whenever [_activeProviders] instances are rebuilt. */
    private val _registryRevision = MutableStateFlow(0L)
    val registryRevision: StateFlow<Long> = _registryRevision.asStateFlow()

    /**
     * A StateFlow replays its current value to a new collector, so drop(1) skips the initial
     * revision. The collector passes triggerCs3Sync = false, so a finished sync never requests
     * another sync.
     */
    init {
        if (cs3PluginSyncManager != null) {
            // Rebuild whenever the CS3 sync revision changes (skipping the current value).
            observerScope.launch {
                cs3PluginSyncManager.syncState
                    .map { it.syncRevision }
                    .distinctUntilChanged()
                    .drop(1)
                    .collect { rebuildFromLastSources(triggerCs3Sync = false) }
            }
        }
    }

    /**
     * Rebuilds from the catalog list, sorted by [SOURCE_DISPLAY_COMPARATOR],
     * reusing providers whose config fingerprint is unchanged.
     */
    fun updateFromSources(sources: List<PublicManagedSourceDto>) {
        // Stores the raw list before rebuilding, so that later CS3-driven rebuilds and forced
        // resyncs use the same input.
        synchronized(lock) {
            lastRawSources = sources
            rebuildProvidersLocked(sources, triggerCs3Sync = true)
        }
    }

    /**
     * Forces a **CS3 plugin sync** from the last bootstrap-ordered sources, then rebuilds providers.
     */
    suspend fun forceResyncCs3Plugins() {
        val manager = cs3PluginSyncManager ?: return
        // Only the snapshot is read under the lock. The suspending sync call runs outside it
        // because a synchronized block cannot hold across suspension.
        val snapshot = synchronized(lock) { lastRawSources }
        manager.syncFromBootstrapSources(snapshot)
        // The sync has already run, so this rebuild must not request another one.
        rebuildFromLastSources(triggerCs3Sync = false)
    }

    private fun rebuildFromLastSources(triggerCs3Sync: Boolean) {
        synchronized(lock) {
            rebuildProvidersLocked(lastRawSources, triggerCs3Sync = triggerCs3Sync)
        }
    }

    private fun rebuildProvidersLocked(
        sources: List<PublicManagedSourceDto>,
        triggerCs3Sync: Boolean,
    ) {
        val ordered = sources.sortedWith(SOURCE_DISPLAY_COMPARATOR)

        // The signature covers only cs3_plugin fields. Changing a non-CS3 source, or calling again
        // with the same catalog, leaves it equal and skips requestSync.
        if (triggerCs3Sync && cs3PluginSyncManager != null) {
            val cs3Sig = buildCs3SyncSignature(ordered)
            if (cs3Sig != lastTriggeredCs3Signature) {
                lastTriggeredCs3Signature = cs3Sig
                cs3PluginSyncManager.requestSync(ordered)
            }
        }

        // Snapshotted before the cache is replaced, so the topology check can compare the old key
        // order with the new one.
        val previousKeys = cacheById.keys.toList()
        val nextCache = linkedMapOf<String, CachedEntry>()
        val nextActive = mutableListOf<SeemaProvider>()
        val nextErrors = LinkedHashMap<String, String>()
        var changed = false

        // Captured for this rebuild so stable entries skip recompile but still pick up sync revisions.
        val syncSnapshot = cs3PluginSyncManager?.syncState?.value

        ordered.forEach { source ->
            if (source.adapterType.trim().equals("cs3_plugin", ignoreCase = true)) {
                val loaded = cs3PluginSyncManager?.getLoadedPlugin(source.id)
                val mainApis = loaded?.registeredApis.orEmpty()
                if (mainApis.isNotEmpty()) {
                    // Match the bundle's own `name` property when possible; fall back to the first API.
                    val primary = mainApis.firstOrNull { it.name.equals(source.internalName, ignoreCase = true) }
                        ?: mainApis.first()
                    // Puts the primary API at index 0 so it gets the plain source id. Every other
                    // API gets a derived sub-id.
                    val orderedApis = listOf(primary) + mainApis.filter { it !== primary }

                    orderedApis.forEachIndexed { apiIndex, mainApi ->
                        val providerId = if (apiIndex == 0) source.id else "${source.id}::${sanitizeSubId(mainApi.name, apiIndex)}"
                        val providerInternalName = if (apiIndex == 0) {
                            source.internalName
                        } else {
                            "${source.internalName}::${mainApi.name.ifBlank { "api$apiIndex" }}"
                        }
                        val displayName = if (apiIndex == 0) {
                            source.displayName.ifBlank { mainApi.name }
                        } else {
                            mainApi.name.ifBlank { "${source.displayName} #${apiIndex + 1}" }
                        }
                        // The sync revision is part of the key, so every new revision rebuilds all
                        // CS3 adapters even when the source config has not changed.
                        val fp = fingerprint(source) + "|cs3File:${loaded?.filePath}|apiMainUrl:${mainApi.mainUrl}|idx:$apiIndex|rev:${syncSnapshot?.syncRevision ?: 0L}"
                        val cached = cacheById[providerId]
                        if (cached != null && cached.fingerprint == fp) {
                            nextCache[providerId] = cached
                            nextActive += cached.provider
                        } else {
                            changed = true
                            // One provider per declared MainAPI.
                            val built = Cs3MainApiAdapter(
                                source = source,
                                mainApi = mainApi,
                                id = providerId,
                                internalName = providerInternalName,
                                displayName = displayName,
                                cookieJar = cs3CookieJar,
                            )
                            nextCache[providerId] = CachedEntry(fingerprint = fp, provider = built)
                            nextActive += built
                            // A freshly built adapter starts with its circuit breaker state
                            // cleared.
                            circuitBreaker.reset(providerId)
                        }
                    }
                } else {
                    // If no APIs are loaded and no sync error is recorded, the source appears in
                    // neither activeProviders nor loadErrors.
                    val syncErr = syncSnapshot?.errorsBySourceId?.get(source.id)
                    if (syncErr != null) {
                        nextErrors[source.id] = syncErr
                    }
                }
            } else {
                val fp = fingerprint(source)
                val cached = cacheById[source.id]
                if (cached != null && cached.fingerprint == fp) {
                    nextCache[source.id] = cached
                    nextActive += cached.provider
                } else {
                    changed = true
                    // runCatching also catches the IllegalArgumentException thrown for an unknown
                    // adapter type. On failure the old cached entry is not carried into nextCache,
                    // so that provider stops being active.
                    runCatching {
                        buildNonCs3Provider(source)
                    }.onSuccess { built ->
                        nextCache[source.id] = CachedEntry(fingerprint = fp, provider = built)
                        nextActive += built
                        circuitBreaker.reset(source.id)
                    }.onFailure { error ->
                        val message = error.message ?: "Failed to initialize source '${source.internalName}'"
                        nextErrors[source.id] = message
                        circuitBreaker.recordFailure(source.id, message)
                    }
                }
            }
        }

        // This compares keys as ordered lists, so a pure reordering of sources counts as a change
        // even when every adapter was reused.
        val cacheTopologyChanged = nextCache.keys.toList() != previousKeys
        val cfgChanged = _sourceConfigs.value != ordered
        val errChanged = _loadErrors.value != nextErrors
        val metaChanged = cacheTopologyChanged || cfgChanged || errChanged

        // The cache is swapped in one step, which drops entries for sources that are no longer in
        // the catalog.
        cacheById.clear()
        cacheById.putAll(nextCache)
        _sourceConfigs.value = ordered
        _activeProviders.value = nextActive
        _loadErrors.value = nextErrors

        // The revision moves when any adapter was rebuilt or when the order, configs or errors
        // differ, and stays the same for an identical rebuild.
        if (changed || metaChanged) {
            _registryRevision.value = _registryRevision.value + 1L
        }
    }

    /**
     * Replaces the whole cache. The synthetic "test:" fingerprints cannot equal a real
     * fingerprint, so the next updateFromSources rebuilds every entry. lastRawSources and
     * loadErrors are left unchanged.
     */
    fun registerProvidersForTesting(
        providers: List<SeemaProvider>,
        sourceConfigs: List<PublicManagedSourceDto>? = null,
    ) {
        synchronized(lock) {
            cacheById.clear()
            providers.forEach { provider ->
                cacheById[provider.id] = CachedEntry(
                    fingerprint = "test:${provider.id}",
                    provider = provider,
                )
            }
            if (sourceConfigs != null) {
                val ordered = sourceConfigs.sortedWith(SOURCE_DISPLAY_COMPARATOR)
                _sourceConfigs.value = ordered
                // Providers whose id is not a config id, including CS3 "::" sub-ids, map to
                // Int.MAX_VALUE and sort last. Ties are then ordered by priorityWeight, highest
                // first.
                val orderMap = ordered.mapIndexed { index, dto -> dto.id to index }.toMap()
                _activeProviders.value = providers.sortedWith(
                    compareBy<SeemaProvider> { orderMap[it.id] ?: Int.MAX_VALUE }
                        .thenByDescending { it.priorityWeight },
                )
            } else {
                _activeProviders.value = providers.sortedByDescending { it.priorityWeight }
            }
            _registryRevision.value = _registryRevision.value + 1L
        }
    }

    /**
     * Looks up by cache key, so CS3 sub-ids such as "abc::my_api" resolve as well as plain source
     * ids.
     */
    fun getProvider(sourceId: String): SeemaProvider? = synchronized(lock) {
        cacheById[sourceId]?.provider
    }

    /**
     * Returns the first match in display order if two providers share an internalName.
     */
    fun getProviderByKey(internalName: String): SeemaProvider? = synchronized(lock) {
        _activeProviders.value.firstOrNull { it.internalName == internalName }
    }

    @Throws(ProviderException::class)
    private fun buildNonCs3Provider(source: PublicManagedSourceDto): SeemaProvider =
        when (source.adapterType.trim().lowercase()) {
            "rest_json" -> RestJsonProvider(source, httpClient)
            "stremio_addon" -> StremioAddonProvider(source, httpClient)
            "js_sandbox" -> QuickJsSandboxProvider(source, scriptCache, runtimeEngine, safeModeManager, httpClient)
            else -> throw IllegalArgumentException("Unsupported adapter_type: ${source.adapterType}")
        }

    /**
     * Joins the cs3_plugin sources in sorted order, so reordering those sources also changes the
     * signature.
     */
    private fun buildCs3SyncSignature(sources: List<PublicManagedSourceDto>): String =
        sources
            .filter { it.adapterType.trim().equals("cs3_plugin", ignoreCase = true) }
            .joinToString(separator = "||") { source ->
                "${source.id}:${source.internalName}:${source.version}:${source.cs3DownloadUrl.orEmpty()}:${source.customDomainOverride.orEmpty()}"
            }

    /**
     * A change in any of these fields makes the stored fingerprint differ and forces the adapter
     * to be rebuilt. configJson is compared through its toString form.
     */
    private fun fingerprint(source: PublicManagedSourceDto): String = buildString {
        append(source.id).append('|')
        append(source.internalName).append('|')
        append(source.displayName).append('|')
        append(source.adapterType).append('|')
        append(source.manifestUrl.orEmpty()).append('|')
        append(source.scriptUrl.orEmpty()).append('|')
        append(source.scriptSha256.orEmpty()).append('|')
        append(source.cs3DownloadUrl.orEmpty()).append('|')
        append(source.customDomainOverride.orEmpty()).append('|')
        append(source.displayOrder).append('|')
        append(source.isDefaultHome).append('|')
        append(source.version).append('|')
        append(source.language).append('|')
        append(source.priorityWeight).append('|')
        append(source.tvTypes.joinToString(",")).append('|')
        append(source.configJson.toString())
    }

    companion object {
        /**
         * Canonical UI/home ordering: default home rows first, then server-provided `displayOrder`,
         * then scraper priority, then stable name tie-break.
         */
        val SOURCE_DISPLAY_COMPARATOR: Comparator<PublicManagedSourceDto> =
            compareByDescending<PublicManagedSourceDto> { it.isDefaultHome }
                .thenBy { it.displayOrder }
                .thenByDescending { it.priorityWeight }
                .thenBy { it.displayName }

        private val SUB_ID_UNSAFE_RE = Regex("[^A-Za-z0-9_-]")

        /** Builds a stable, safe-to-use sub-id token from a MainAPI name for merged CS3 bundles. */
        private fun sanitizeSubId(rawName: String, index: Int): String {
            // Names that are entirely unsafe characters, such as "!!!", clean to an empty string
            // and fall back to "api_<index>". Longer names are cut to 32 characters after
            // cleaning.
            val cleaned = SUB_ID_UNSAFE_RE.replace(rawName.trim().lowercase(), "_").trim('_')
            return cleaned.take(32).ifEmpty { "api_$index" }
        }
    }
}
