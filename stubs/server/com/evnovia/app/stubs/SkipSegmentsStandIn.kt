// Stand-in for the skip-segment APIs that the player asks for intro, recap, outro and credits times,
// which can't be had here: TheIntroDB (GET /v4/media?tmdb_id=|imdb_id=[&season=&episode=]: arrays of
// {start_ms,end_ms} by kind), IntroDB (GET /segments?imdb_id=&season=&episode=: one {start_ms,end_ms}
// by kind) and AniSkip (GET /v2/skip-times/<mal id>/<episode>?types=..: the results of the asked
// types, in seconds), each answering from its part of stubs/data/skip-segments.json (404 for a title
// it doesn't know). Their routes go on the source stand-in server, which answers for
// https://{theintrodb,introdb,aniskip}.stand-in.test:54330 too (the seema.*BaseUrl settings;
// SourcesStandIn.start).
package com.evnovia.app.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SkipSegmentsStandIn(route: (String, (StandInRequest) -> StandInResponse) -> Unit) {
    private val data: JsonObject = Json.parseToJsonElement(StandInServer.dataFile("skip-segments.json").readText()).jsonObject

    private fun entries(api: String) = data[api]!!.jsonArray.map { it.jsonObject }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun StandInRequest.param(name: String) = query.firstOrNull { it.first == name }?.second

    /** The entry whose fields equal the given values (a null value: the entry has no such field). */
    private fun find(api: String, vararg fields: Pair<String, String?>) =
        entries(api).firstOrNull { entry -> fields.all { (key, value) -> entry.text(key) == value } }

    private fun found(entry: JsonObject?, kinds: List<String>) =
        if (entry == null) StandInResponse(404, """{"message":"no segments"}""")
        else StandInResponse(200, JsonObject(entry.filterKeys { it in kinds }).toString())

    init {
        route("/v4/media") { request ->
            val id = if (request.param("tmdb_id") != null) "tmdb_id" else "imdb_id"
            val entry = find("theintrodb", id to request.param(id), "season" to request.param("season"), "episode" to request.param("episode"))
            found(entry, listOf("intro", "recap", "outro", "credits"))
        }
        route("/segments") { request ->
            val entry = find("introdb", "imdb_id" to request.param("imdb_id"), "season" to request.param("season"), "episode" to request.param("episode"))
            found(entry, listOf("intro", "recap", "outro"))
        }
        route("/v2/skip-times/") { request ->
            val (malId, episode) = request.path.removePrefix("/v2/skip-times/").split('/')
            val entry = find("aniskip", "mal_id" to malId, "episode" to episode)
                ?: return@route StandInResponse(404, """{"found":false,"results":[]}""")
            val types = request.query.filter { it.first == "types" }.map { it.second }
            val results = entry["results"]!!.jsonArray.filter { it.jsonObject.text("skipType")!!.removePrefix("mixed-") in types }
            StandInResponse(200, buildJsonObject {
                put("found", results.isNotEmpty())
                put("results", JsonArray(results))
            }.toString())
        }
    }
}
