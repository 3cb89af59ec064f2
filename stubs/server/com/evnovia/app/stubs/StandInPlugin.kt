// Stand-in for a CS3 plugin, the code inside the .cs3 file that Cs3PluginStandIn serves (its manifest
// names this class): a BasePlugin that registers one MainAPI reading the stand-in site (/cs3/... on
// mainUrl) over HTTPS and parsing what it serves. On a device this class comes from the archive's
// classes.dex; the JVM can't run dex, so it is on the host class path (the test classes), where the
// loader's PathClassLoader finds it through its parent, the app's class loader.
package com.evnovia.app.stubs

import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.Actor
import com.elvarex.cloudstream3.ActorData
import com.elvarex.cloudstream3.Episode
import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.Score
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SearchResponseList
import com.elvarex.cloudstream3.SeasonData
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvSeriesLoadResponse
import com.elvarex.cloudstream3.TvSeriesSearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.plugins.BasePlugin
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import java.net.InetAddress
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

class StandInPlugin : BasePlugin() {
    override fun load() {
        val api = StandInSiteApi().also { it.sourcePlugin = filename }
        synchronized(APIHolder.allProviders) { APIHolder.allProviders += api }
    }
}

class StandInSiteApi : MainAPI() {
    override val name = "Stand-in Site"
    override val lang = "en"
    override var mainUrl = "https://sources.stand-in.test:54330"
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)
    override val hasMainPage = true
    override val mainPage = listOf(MainPageData("Movies", "/cs3/home/movie"), MainPageData("Series", "/cs3/home/tv"))

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        val body = fetch("$mainUrl${request.data}?page=$page")
        return HomePageResponse(listOf(HomePageList(request.name, cards(body))), body.flag("has_next"))
    }

    override suspend fun search(query: String, page: Int): SearchResponseList {
        val body = fetch("$mainUrl/cs3/search?q=${URLEncoder.encode(query, "UTF-8")}&page=$page")
        return SearchResponseList(cards(body), body.flag("has_next"))
    }

    override suspend fun load(url: String): LoadResponse {
        val t = fetch(url)
        val id = t.text("id")!!
        val response = if (t.text("type") == "tv") {
            val episodes = t["episodes"]!!.jsonArray.mapIndexed { i, e ->
                val ep = e.jsonObject
                Episode(
                    data = "$mainUrl/cs3/links/$id/$i",
                    name = ep.text("name"),
                    season = ep.number("season"),
                    episode = ep.number("episode"),
                    runTime = ep.number("runtime"),
                )
            }
            val seasons = t["seasons"]?.jsonArray?.map { SeasonData(it.jsonObject.number("season")!!, it.jsonObject.text("name")) }
            TvSeriesLoadResponse(t.text("title")!!, url, episodes = episodes, seasonNames = seasons)
        } else {
            MovieLoadResponse(t.text("title")!!, url, dataUrl = "$mainUrl/cs3/links/$id")
        }
        return response.apply {
            plot = t.text("plot")
            year = t.number("year")
            posterUrl = t.text("poster")
            score = (t["rating"] as? JsonPrimitive)?.doubleOrNull?.let { Score(it, 10) }
            tags = t["tags"]?.jsonArray?.map { it.jsonPrimitive.content }
            actors = t["actors"]?.jsonArray?.map { ActorData(Actor(it.jsonPrimitive.content)) }
            syncData = listOfNotNull(t.text("imdb")?.let { "imdb" to it }, t.text("tmdb")?.let { "tmdb" to it }).toMap()
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        val body = fetch(data)
        body["subtitles"]!!.jsonArray.forEach { subtitleCallback(SubtitleFile(it.jsonObject.text("lang")!!, it.jsonObject.text("url")!!)) }
        val links = body["links"]!!.jsonArray.map { it.jsonObject }
        links.forEach { link ->
            callback(
                ExtractorLink(
                    source = name,
                    name = link.text("name")!!,
                    url = link.text("url")!!,
                    referer = link.text("referer").orEmpty(),
                    quality = link.number("quality")!!,
                    type = ExtractorLinkType.valueOf(link.text("type")!!.uppercase()),
                ),
            )
        }
        return links.isNotEmpty()
    }

    private fun cards(body: JsonObject): List<SearchResponse> = body["items"]!!.jsonArray.map { item ->
        val t = item.jsonObject
        val url = "$mainUrl/cs3/title/${t.text("id")}"
        val card = if (t.text("type") == "tv") {
            TvSeriesSearchResponse(t.text("title")!!, url, year = t.number("year"))
        } else {
            MovieSearchResponse(t.text("title")!!, url, year = t.number("year"))
        }
        card.apply {
            posterUrl = t.text("poster")
            score = (t["rating"] as? JsonPrimitive)?.doubleOrNull?.let { Score(it, 10) }
        }
    }

    /**
     * Runs OkHttp's synchronous execute(), so it blocks the calling thread even inside these
     * suspend functions; any non-2xx status throws IllegalStateException through check() before
     * the body is read.
     */
    private fun fetch(url: String): JsonObject =
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code} for $url" }
            Json.parseToJsonElement(response.body.string()).jsonObject
        }

    private fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.content
    private fun JsonObject.number(key: String): Int? = (get(key) as? JsonPrimitive)?.intOrNull
    /**
     * True only when the field's content is exactly true, whether sent as a JSON boolean or a
     * string; a missing field or any other value gives false, which ends paging.
     */
    private fun JsonObject.flag(key: String): Boolean = text(key) == "true"

    companion object {
        /** The plugin's own HTTP client; stand-in host names resolve to loopback, as a hosts file would. */
        private val client = OkHttpClient.Builder()
            .dns { host -> if (host.endsWith(".stand-in.test")) listOf(InetAddress.getLoopbackAddress()) else Dns.SYSTEM.lookup(host) }
            .build()
    }
}
