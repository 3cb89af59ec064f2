// Stand-in for a CS3 plugin's outside hosts, which can't be had here: the plugin file that a cs3_plugin
// source's cs3_download_url names (GET /plugins/<name>.cs3: a zip of manifest.json, from
// stubs/data/cs3/<name>.manifest.json, and a classes.dex entry) and the site that the stand-in plugin
// (StandInPlugin) reads (/cs3/...: home rows by type, search, titles, links), answered from
// stubs/data/cs3/catalog.json. Its routes go on the source stand-in server, https://sources.stand-in.test:54330
// (SourcesStandIn.start).
package com.evnovia.app.stubs

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Cs3PluginStandIn(route: (String, (StandInRequest) -> StandInResponse) -> Unit) {
    private val titles: List<JsonObject> =
        Json.parseToJsonElement(StandInServer.dataFile("cs3/catalog.json").readText()).jsonObject["titles"]!!.jsonArray.map { it.jsonObject }

    init {
        route("/plugins/") { request ->
            val name = request.path.removePrefix("/plugins/").removeSuffix(".cs3")
            val manifest = StandInServer.dataFile("cs3/$name.manifest.json")
            if (!manifest.isFile) return@route StandInResponse(404, """{"message":"no plugin $name"}""")
            val className = Json.parseToJsonElement(manifest.readText()).jsonObject["pluginClassName"]!!.jsonPrimitive.content
            StandInResponse(
                200,
                pluginArchive(mapOf("manifest.json" to manifest.readBytes(), "classes.dex" to dexEntry(className))),
                "application/octet-stream",
            )
        }
        route("/cs3/home/") { request ->
            val type = request.path.removePrefix("/cs3/home/")
            page(titles.filter { it.text("type") == type }, request)
        }
        route("/cs3/search") { request ->
            val q = request.query.firstOrNull { it.first == "q" }?.second.orEmpty().trim()
            page(titles.filter { q.isNotEmpty() && it.text("title")!!.contains(q, ignoreCase = true) }, request)
        }
        route("/cs3/title/") { request ->
            titles.firstOrNull { it.text("id") == request.path.removePrefix("/cs3/title/") }
                ?.let { StandInResponse(200, it.toString()) } ?: StandInResponse(404, """{"message":"no title"}""")
        }
        // /cs3/links/<id> for a movie, /cs3/links/<id>/<episode index> for an episode.
        route("/cs3/links/") { request ->
            val parts = request.path.removePrefix("/cs3/links/").split('/')
            val title = titles.firstOrNull { it.text("id") == parts[0] }
            val item = parts.getOrNull(1)?.toIntOrNull()?.let { title?.get("episodes")?.jsonArray?.getOrNull(it)?.jsonObject } ?: title
            if (item == null) return@route StandInResponse(404, """{"message":"no title"}""")
            StandInResponse(200, buildJsonObject {
                put("links", item["links"] ?: JsonArray(emptyList()))
                put("subtitles", item["subtitles"] ?: JsonArray(emptyList()))
            }.toString())
        }
    }

    /** One page of [items] (page query parameter, from 1) with has_next. */
    private fun page(items: List<JsonObject>, request: StandInRequest): StandInResponse {
        val page = request.query.firstOrNull { it.first == "page" }?.second?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val slice = items.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
        return StandInResponse(200, buildJsonObject {
            put("items", JsonArray(slice))
            put("has_next", JsonPrimitive(items.size > page * PAGE_SIZE))
        }.toString())
    }

    private fun JsonObject.text(key: String): String? = (get(key) as? JsonPrimitive)?.content

    companion object {
        const val PAGE_SIZE = 2

        /** A .cs3 archive (a zip) of the given entries. */
        fun pluginArchive(entries: Map<String, ByteArray>): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                entries.forEach { (name, bytes) ->
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(bytes)
                    zip.closeEntry()
                }
            }
            return out.toByteArray()
        }

        /**
         * The JVM can't run dex: the entry holds the DEX magic and the entry class's name, and the class
         * itself is on the host class path (see StandInPlugin).
         */
        fun dexEntry(className: String): ByteArray = "dex\n035\u0000".toByteArray() + className.toByteArray()
    }
}
