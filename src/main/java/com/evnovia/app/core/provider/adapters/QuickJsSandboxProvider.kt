/*
 * Adapts a JavaScript provider script to the SeemaProvider interface. Each public method encodes
 * its arguments as JSON, runs the script method of the same name through invoke, decodes the JSON
 * answer into a model type and writes this source's id, key and weight onto the items it returns.
 * invoke checks safe mode before every call and reports engine ProviderExceptions as crashes
 * before rethrowing them. Stream and subtitle URLs pass through the domain rewriter and the URL
 * policy, and any the policy rejects are dropped rather than failing the whole call.
 */
package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.provider.model.ProviderEpisodeRef
import com.evnovia.app.core.provider.model.ProviderException
import com.evnovia.app.core.provider.model.ProviderHomePage
import com.evnovia.app.core.provider.model.ProviderMediaDetails
import com.evnovia.app.core.provider.model.ProviderSafeModeBlockedException
import com.evnovia.app.core.provider.model.ProviderSearchPage
import com.evnovia.app.core.provider.model.ProviderSourceItem
import com.evnovia.app.core.provider.model.ProviderStreamBundle
import com.evnovia.app.core.provider.model.ProviderSubtitleTrack
import com.evnovia.app.core.provider.model.SeemaMediaType
import com.evnovia.app.core.provider.model.SeemaProvider
import com.evnovia.app.core.provider.net.DomainOverrideRewriter
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.SafeModeManager
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.contentOrNull

/**
 * A QuickJS script source (`adapter_type = js_sandbox`): the script at `script_url`, verified
 * against `script_sha256`, defines `globalThis.SeemaProvider` and each call runs it in a fresh
 * sandbox. Its answers are the model types as JSON; items and links are stamped with this source.
 * Blocked while safe mode is on; every sandbox failure counts as a crash towards safe mode.
 */
class QuickJsSandboxProvider(
    private val source: PublicManagedSourceDto,
    private val scriptCache: VerifiedScriptCache,
    private val runtimeEngine: QuickJsRuntimeEngine,
    private val safeModeManager: SafeModeManager,
    private val httpClient: ProviderHttpClient,
) : SeemaProvider {
    override val id: String = source.id
    override val internalName: String = source.internalName
    override val displayName: String = source.displayName
    override val adapterType: String = "js_sandbox"
    override val language: String = source.language
    override val priorityWeight: Double = source.priorityWeight
    /**
     * Wire names that fromWireOrNull does not know are dropped; when none remain, including when
     * tvTypes is empty, the source claims both MOVIE and TV.
     */
    override val supportedTypes: Set<SeemaMediaType> =
        source.tvTypes.mapNotNull { SeemaMediaType.fromWireOrNull(it) }.toSet().ifEmpty { setOf(SeemaMediaType.MOVIE, SeemaMediaType.TV) }

    /**
     * Only primitive values of the config's headers object are kept; the same map goes to the
     * script download, to the sandbox and in front of every link's own headers.
     */
    private val configuredHeaders = StremioAddonProvider.extractHeadersMap(source.configJson["headers"])
    /**
     * The rewriter's base is the config's base_url when it is a string; a missing key, a
     * non-primitive value or a JSON null falls back to the manifest URL.
     */
    private val rewriter = DomainOverrideRewriter(
        (source.configJson["base_url"] as? JsonPrimitive)?.contentOrNull ?: source.manifestUrl,
        source.customDomainOverride,
        httpClient.urlPolicy,
    )

    /**
     * Safe mode is checked first, so a blocked source neither downloads the script nor starts the
     * engine. All arguments travel as one JSON array string, and the script must answer with JSON
     * text. Only a ProviderException from the engine call is recorded as a crash; errors from
     * getVerifiedScript happen before the try and are not counted.
     */
    private suspend fun invoke(methodName: String, vararg args: JsonElement): JsonElement {
        if (!safeModeManager.isJsSandboxAllowed()) throw ProviderSafeModeBlockedException()
        val script = scriptCache.getVerifiedScript(source.scriptUrl, source.scriptSha256, configuredHeaders, rewriter)
        val out = try {
            runtimeEngine.invokeProviderMethod(
                scriptSource = script,
                scriptFilename = "${source.internalName}.js",
                methodName = methodName,
                argsJsonArray = buildJsonArray { args.forEach { add(it) } }.toString(),
                configuredHeaders = configuredHeaders,
                rewriter = rewriter,
            )
        } catch (error: ProviderException) {
            // The crash is recorded and the same exception is rethrown, so callers still see the
            // original error.
            safeModeManager.recordJsSandboxCrash(error.message)
            throw error
        }
        // Text that is not valid JSON makes the parser throw here, outside the try, so it is not
        // recorded as a crash.
        return seemaJson.parseToJsonElement(out)
    }

    /**
     * The script's own values for sourceId, sourceKey and sourcePriorityWeight are replaced by
     * this source's.
     */
    private fun ProviderSourceItem.stamped() = copy(sourceId = id, sourceKey = internalName, sourcePriorityWeight = priorityWeight)

    /** Subtitle tracks leave the sandbox as the links do: rewritten, and only when the URL policy accepts them. */
    private fun List<ProviderSubtitleTrack>.allowedByUrlPolicy() = mapNotNull { track ->
        runCatching { track.copy(url = httpClient.urlPolicy.validateUrl(rewriter.rewrite(track.url), allowHttp = true).toString()) }.getOrNull()
    }

    override suspend fun getHome(page: Int, category: String?): ProviderHomePage {
        // A null category becomes JsonPrimitive(null), which is a JSON null in the argument array.
        val home = seemaJson.decodeFromJsonElement(ProviderHomePage.serializer(), invoke("getHome", JsonPrimitive(page), JsonPrimitive(category)))
        return home.copy(rows = home.rows.map { row -> row.copy(items = row.items.map { it.stamped() }) })
    }

    override suspend fun search(query: String, page: Int): ProviderSearchPage {
        val result = seemaJson.decodeFromJsonElement(ProviderSearchPage.serializer(), invoke("search", JsonPrimitive(query), JsonPrimitive(page)))
        return result.copy(items = result.items.map { it.stamped() })
    }

    override suspend fun getDetails(externalUrl: String): ProviderMediaDetails? {
        val out = invoke("getDetails", JsonPrimitive(externalUrl))
        // Only a JSON null answer means no details; any other value must decode as
        // ProviderMediaDetails or decoding throws.
        if (out is JsonNull) return null
        val details = seemaJson.decodeFromJsonElement(ProviderMediaDetails.serializer(), out)
        return details.copy(recommendations = details.recommendations.map { it.stamped() })
    }

    override suspend fun getStreams(episodeRef: ProviderEpisodeRef): ProviderStreamBundle {
        val bundle = seemaJson.decodeFromJsonElement(
            ProviderStreamBundle.serializer(),
            invoke("getStreams", seemaJson.encodeToJsonElement(ProviderEpisodeRef.serializer(), episodeRef)),
        )
        // Links leave the sandbox only when the URL policy accepts them.
        val links = bundle.links.mapNotNull { link ->
            val url = runCatching { httpClient.urlPolicy.validateUrl(rewriter.rewrite(link.url), allowHttp = true).toString() }.getOrNull() ?: return@mapNotNull null
            // Each kept link gets the validated URL and this source's fields. A blank serverName
            // falls back to displayName. Configured headers come first in the merge, so a link's
            // own header of the same name wins, and the merged map is then sanitized.
            link.copy(
                url = url,
                sourceId = id,
                sourceKey = internalName,
                sourceDisplayName = displayName,
                serverName = link.serverName.ifBlank { displayName },
                headers = ProviderHttpClient.sanitizeOutboundHeaders(configuredHeaders + link.headers),
                sourcePriorityWeight = priorityWeight,
                subtitles = link.subtitles.allowedByUrlPolicy(),
            )
        }
        // Bundle-level subtitles are filtered the same way as each link's own; a rejected track is
        // dropped, not reported.
        return bundle.copy(links = links, subtitles = bundle.subtitles.allowedByUrlPolicy())
    }
}
