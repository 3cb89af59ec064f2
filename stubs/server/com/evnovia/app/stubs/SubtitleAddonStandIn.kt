// Stand-in for the OpenSubtitles v3 Stremio add-on (the subtitle add-on the player asks when the
// Seema edge function has nothing), which can't be had here: GET /subtitles/<movie|series>/<id>.json
// (<id> an IMDb id, or <imdb>:<season>:<episode> for an episode) lists the subtitle files for that
// video from stubs/data/subtitles/addon.json, and /subtitle-files/<name> serves each file from
// stubs/data/subtitles. Its routes go on the source stand-in server, which answers for
// https://subtitles.stand-in.test:54330 too (seema.subtitleAddonBaseUrl; SourcesStandIn.start).
package com.evnovia.app.stubs

import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SubtitleAddonStandIn(route: (String, (StandInRequest) -> StandInResponse) -> Unit) {
    private val videos: JsonObject = Json.parseToJsonElement(StandInServer.dataFile("subtitles/addon.json").readText()).jsonObject

    init {
        route("/subtitles/") { request ->
            val video = URLDecoder.decode(request.path.removePrefix("/subtitles/").removeSuffix(".json"), "UTF-8")
            val found = videos[video]?.jsonArray.orEmpty().map { it.jsonObject }
            StandInResponse(200, buildJsonObject {
                put("subtitles", JsonArray(found.map { s ->
                    buildJsonObject {
                        put("id", s["file"]!!.jsonPrimitive.content)
                        put("url", "$BASE/subtitle-files/${s["file"]!!.jsonPrimitive.content}")
                        put("lang", s["lang"]!!.jsonPrimitive.content)
                    }
                }))
            }.toString())
        }
        route("/subtitle-files/") { request ->
            val name = request.path.removePrefix("/subtitle-files/")
            val file = StandInServer.dataFile("subtitles/$name")
            if ('/' in name || !file.isFile) StandInResponse(404, "no file", "text/plain")
            else StandInResponse(200, file.readBytes(), "text/plain; charset=utf-8")
        }
    }

    companion object {
        const val BASE = "https://subtitles.stand-in.test:${SourcesStandIn.PORT}"
    }
}
