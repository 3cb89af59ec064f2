// Stand-in for the source servers that the bootstrap's sources name, which can't be had here, on
// https://sources.stand-in.test:54330 (loopback): a REST JSON catalogue (/rest/, from
// stubs/data/sources/rest.json), an M3U playlist (/iptv/channels.m3u), a Stremio add-on
// (/stremio/: manifest, catalogs with skip and search, meta, streams, from stremio.json), the
// QuickJS provider script (/scripts/provider.js) and the HTML site it reads (/site/, from
// site.json), and the small media and subtitle files their links point at (/media/; /protected/
// serves them only with the REST source's Referer). Other
// stand-ins of source servers add their routes to the same server with route() (see start()).
package com.evnovia.app.stubs

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Dns

class SourcesStandIn(
    private val dataDir: File = StandInServer.dataFile("sources"),
    port: Int = PORT,
) : AutoCloseable {
    /** The requests served so far, as "<METHOD> <path>[?<query>]". */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val server = StandInServer(port)
    val port: Int get() = server.port

    private fun data(name: String): JsonElement = Json.parseToJsonElement(File(dataDir, name).readText())

    /** Serves [prefix] (a path prefix) on this server with [handler]; every request is recorded. */
    fun route(prefix: String, handler: (StandInRequest) -> StandInResponse) {
        server.route(prefix) { request ->
            requests += "${request.method} ${request.exchange.requestURI.rawPath}" +
                (request.exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
            handler(request)
        }
    }

    init {
        route("/rest/") { request -> rest(request.path.removePrefix("/rest/"), request) }
        route("/iptv/channels.m3u") { file("channels.m3u", "audio/x-mpegurl") }
        route("/stremio/") { request -> stremio(request.path.removePrefix("/stremio/").split('/').map(::decode)) }
        route("/scripts/provider.js") { file("provider.js", "application/javascript") }
        route("/site/") { request -> site(request) }
        route("/media/") { request -> media(decode(request.path.removePrefix("/media/"))) }
        // The same files from a host that serves them only to requests carrying the REST source's Referer.
        route("/protected/") { request ->
            if (request.header("Referer") != "$BASE/rest/") StandInResponse(403, "referer required", "text/plain")
            else media(decode(request.path.removePrefix("/protected/")))
        }
    }

    private fun media(name: String): StandInResponse {
        val type = mapOf("m3u8" to "application/vnd.apple.mpegurl", "vtt" to "text/vtt", "png" to "image/png", "ts" to "video/mp2t")
        return if ('/' in name) StandInResponse(404, "no file", "text/plain") else file("media/$name", type[name.substringAfterLast('.')] ?: "application/octet-stream")
    }

    private fun file(name: String, contentType: String): StandInResponse {
        val f = File(dataDir, name)
        return if (f.isFile) StandInResponse(200, f.readBytes(), contentType) else StandInResponse(404, "no file", "text/plain")
    }

    private fun json(value: JsonElement?) =
        if (value == null) StandInResponse(404, """{"message":"not found"}""") else StandInResponse(200, value.toString())

    /**
     * REST JSON: catalog.json?page=&category= (rows), search.json?q=&page= (items, page_size a page),
     * titles/<slug>.json, streams/<id>.json[?season=&episode=] (a series' id with them: that episode's links).
     */
    private fun rest(path: String, request: StandInRequest): StandInResponse {
        val rest = data("rest.json").jsonObject
        val titles = rest["titles"]!!.jsonObject
        fun item(slug: String) = JsonObject(titles[slug]!!.jsonObject + ("external_url" to JsonPrimitive("titles/$slug.json")))
        fun param(name: String) = request.query.firstOrNull { it.first == name }?.second.orEmpty()
        return when {
            path == "catalog.json" -> {
                val rows = rest["rows"]!!.jsonArray.map { it.jsonObject }
                val category = param("category")
                val chosen = rows.filter { it["slug"]!!.jsonPrimitive.content == category }.ifEmpty { rows }
                // One page of rows only.
                val page = if ((param("page").toIntOrNull() ?: 1) > 1) emptyList() else chosen.map { row ->
                    JsonObject(row + ("items" to JsonArray(row["items"]!!.jsonArray.map { item(it.jsonPrimitive.content) })))
                }
                json(buildJsonObject { put("rows", JsonArray(page)); put("has_next_page", JsonPrimitive(false)) })
            }
            path == "search.json" -> {
                val q = param("q").lowercase()
                val hits = titles.keys.filter { slug -> listOf("title", "title_en").any { titles[slug]!!.jsonObject.text(it).lowercase().contains(q) } }
                val size = rest["page_size"]!!.jsonPrimitive.int
                val page = param("page").toIntOrNull() ?: 1
                json(buildJsonObject {
                    put("items", JsonArray(hits.drop((page - 1) * size).take(size).map(::item)))
                    put("has_next_page", JsonPrimitive(page * size < hits.size))
                })
            }
            path.startsWith("titles/") -> json(titles[decode(path.removePrefix("titles/").removeSuffix(".json"))])
            path.startsWith("streams/") -> {
                val id = decode(path.removePrefix("streams/").removeSuffix(".json"))
                val episode = (titles[id] as? JsonObject)?.get("seasons")?.jsonArray
                    ?.firstOrNull { it.jsonObject.text("season_number") == param("season") }?.jsonObject?.get("episodes")?.jsonArray
                    ?.firstOrNull { it.jsonObject.text("episode_number") == param("episode") }?.jsonObject
                json(rest["streams"]!!.jsonObject[episode?.text("external_id") ?: id])
            }
            else -> json(null)
        }
    }

    /** Stremio: manifest.json, catalog/<type>/<id>[/<extra>].json, meta/<type>/<id>.json, stream/<type>/<id>.json. */
    private fun stremio(segments: List<String>): StandInResponse {
        val addon = data("stremio.json").jsonObject
        val metas = addon["metas"]!!.jsonObject
        val resource = segments.first()
        val type = segments.getOrNull(1).orEmpty()
        val id = segments.getOrNull(2).orEmpty().removeSuffix(".json")
        return when (resource) {
            "manifest.json" -> json(addon["manifest"])
            "catalog" -> {
                val ids = addon["catalogs"]!!.jsonObject["$type/$id"]?.jsonArray ?: return json(null)
                // Extras in the path: search=<q>&skip=<n>.
                val extra = segments.getOrNull(3)?.removeSuffix(".json").orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to it.substringAfter('=') }
                val q = extra["search"]?.lowercase()
                val found = ids.map { metas[it.jsonPrimitive.content]!!.jsonObject }
                    .filter { q == null || it.text("name").lowercase().contains(q) }
                    .drop(extra["skip"]?.toIntOrNull() ?: 0).take(100)
                json(buildJsonObject { put("metas", JsonArray(found)) })
            }
            "meta" -> json(metas[id]?.let { buildJsonObject { put("meta", it) } })
            "stream" -> json(buildJsonObject { put("streams", addon["streams"]!!.jsonObject["$type/$id"] ?: JsonArray(emptyList())) })
            else -> json(null)
        }
    }

    /** The site the script reads: index.html, POST search ({"q":…}) and titles/<slug>.html, rendered from site.json. */
    private fun site(request: StandInRequest): StandInResponse {
        val titles = data("site.json").jsonArray.map { it.jsonObject }
        fun list(entries: List<JsonObject>) = entries.joinToString("", "<ul>", "</ul>") { t ->
            val slug = t.text("slug")
            """<li class="title"><a href="$BASE/site/titles/$slug.html" data-id="$slug" data-type="${t.text("type")}" data-year="${t.text("year")}" data-poster="$BASE/media/banner.png">${t.text("title")}</a></li>"""
        }
        fun html(body: String) = StandInResponse(200, "<!doctype html><html><body>$body</body></html>", "text/html; charset=utf-8")
        val path = request.path.removePrefix("/site/")
        return when {
            path == "index.html" -> html(list(titles))
            path == "search" && request.method == "POST" -> {
                // As Arabic sites do, the search folds the letter forms that spellings mix (ة/ه, ى/ي, أ/إ/آ/ا).
                fun fold(text: String) = text.lowercase().replace('ة', 'ه').replace('ى', 'ي').replace(Regex("[أإآ]"), "ا")
                val q = fold(Json.parseToJsonElement(request.body).jsonObject.text("q"))
                html(list(titles.filter { fold(it.text("title")).contains(q) }))
            }
            path.startsWith("titles/") -> {
                val t = titles.firstOrNull { it.text("slug") == decode(path.removePrefix("titles/").removeSuffix(".html")) }
                    ?: return StandInResponse(404, "no page", "text/html")
                val sources = t["sources"]!!.jsonArray.joinToString("") { s ->
                    val o = s.jsonObject
                    """<source src="${o.text("src")}" type="application/x-mpegURL" data-quality="${o.text("quality")}" data-server="${o.text("server")}">"""
                }
                val tracks = t["tracks"]!!.jsonArray.joinToString("") { s ->
                    val o = s.jsonObject
                    """<track kind="subtitles" src="${o.text("src")}" srclang="${o.text("srclang")}" label="${o.text("label")}">"""
                }
                html("""<h1 data-id="${t.text("slug")}" data-type="${t.text("type")}">${t.text("title")}</h1><p class="overview">${t.text("overview")}</p><video>$sources$tracks</video>""")
            }
            else -> StandInResponse(404, "no page", "text/html")
        }
    }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun decode(value: String) = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")

    override fun close() = server.close()

    companion object {
        const val PORT = 54330
        const val BASE = "https://sources.stand-in.test:$PORT"

        /**
         * The one source server on [PORT], with the routes of every stand-in on it: these, the CS3 plugin's, the
         * subtitle add-on's and the skip-segment APIs' (their *.stand-in.test names reach it too).
         */
        fun start(): SourcesStandIn = SourcesStandIn().also {
            Cs3PluginStandIn(it::route)
            SubtitleAddonStandIn(it::route)
            SkipSegmentsStandIn(it::route)
        }

        /** Resolves the stand-in names (*.stand-in.test) to loopback, for clients that don't ask the DoH stand-in. */
        val dns = Dns { host ->
            if (host.endsWith(".stand-in.test")) listOf(InetAddress.getLoopbackAddress()) else Dns.SYSTEM.lookup(host)
        }
    }
}
