// Stand-in for the app's Supabase project, which can't be had here: PostgREST RPC calls
// (POST /rest/v1/rpc/<name>) and table reads (GET /rest/v1/<table> with PostgREST filters), answered
// from the data file stubs/data/supabase.json, over HTTPS on loopback. The app reaches it through the
// build settings of the stand-ins profile (BuildConfig.SUPABASE_URL and SUPABASE_ANON_KEY).
package com.evnovia.app.stubs

import com.evnovia.app.BuildConfig
import java.io.File
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SupabaseStandIn(
    dataFile: File = StandInServer.dataFile("supabase.json"),
    port: Int = URI(BuildConfig.SUPABASE_URL).port,
    private val anonKey: String = BuildConfig.SUPABASE_ANON_KEY,
) : AutoCloseable {
    private val data: JsonObject = Json.parseToJsonElement(dataFile.readText()).jsonObject

    /** The tables, each a list of rows; RPCs that write change them. */
    val tables: MutableMap<String, MutableList<JsonObject>> =
        data["tables"]?.jsonObject.orEmpty().mapValues { (_, rows) -> rows.jsonArray.map { it.jsonObject }.toMutableList() }.toMutableMap()

    /** RPC name to its work: JSON arguments in, JSON result out. */
    val rpcs: MutableMap<String, (JsonObject) -> JsonElement> = mutableMapOf(
        "get_seema_bootstrap_config" to { args ->
            // The config stored for the package and platform, or null as the SQL function returns.
            rows("bootstrap_configs").firstOrNull { it.matches(args, "package_name", "platform") }?.get("config") ?: JsonNull
        },
        "get_latest_seema_build" to { args ->
            rows("seema_builds").filter { it.matches(args, "package_name", "platform") }
                .maxByOrNull { it["version_code"]?.jsonPrimitive?.intOrNull ?: 0 } ?: JsonNull
        },
    )

    private val server = StandInServer(port).apply {
        route("/rest/v1/") { request ->
            if (request.header("apikey") != anonKey) return@route StandInResponse(401, """{"message":"Invalid API key"}""")
            val name = request.path.removePrefix("/rest/v1/")
            when {
                request.method == "POST" && name.startsWith("rpc/") -> {
                    val rpc = rpcs[name.removePrefix("rpc/")]
                        ?: return@route StandInResponse(404, """{"code":"PGRST202","message":"function not found"}""")
                    val args = request.body.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
                    StandInResponse(200, rpc(args).toString())
                }
                request.method == "GET" -> StandInResponse(200, JsonArray(select(name, request.query)).toString())
                else -> StandInResponse(405, """{"message":"method not allowed"}""")
            }
        }
    }

    fun rows(table: String): MutableList<JsonObject> = tables.getOrPut(table) { mutableListOf() }

    /** PostgREST filters: column=op.value (eq, neq, gt, gte, lt, lte, like, ilike, in, is), or=(…), order, limit. */
    private fun select(table: String, query: List<Pair<String, String>>): List<JsonObject> {
        var result = rows(table).filter { row ->
            query.all { (name, value) ->
                when (name) {
                    "select", "limit", "order", "offset" -> true
                    "or" -> splitConditions(value.removePrefix("(").removeSuffix(")")).any { condition ->
                        val column = condition.substringBefore('.')
                        test(row[column], condition.substringAfter('.'))
                    }
                    else -> test(row[name], value)
                }
            }
        }
        query.firstOrNull { it.first == "order" }?.second?.let { order ->
            val column = order.substringBefore('.')
            val key = { row: JsonObject -> row[column]?.jsonPrimitive?.contentOrNull.orEmpty() }
            result = if (order.endsWith(".desc")) result.sortedByDescending(key) else result.sortedBy(key)
        }
        val offset = query.firstOrNull { it.first == "offset" }?.second?.toInt() ?: 0
        val limit = query.firstOrNull { it.first == "limit" }?.second?.toInt() ?: Int.MAX_VALUE
        return result.drop(offset).take(limit)
    }

    private fun splitConditions(list: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var start = 0
        list.forEachIndexed { i, c ->
            if (c == '(') depth++
            if (c == ')') depth--
            if (c == ',' && depth == 0) { parts += list.substring(start, i); start = i + 1 }
        }
        parts += list.substring(start)
        return parts.filter { it.isNotEmpty() }
    }

    private fun test(cell: JsonElement?, filter: String): Boolean {
        val op = filter.substringBefore('.')
        val operand = filter.substringAfter('.')
        val text = (cell as? JsonPrimitive)?.contentOrNull
        fun compare() = text?.toDoubleOrNull()?.let { a -> operand.toDoubleOrNull()?.let { b -> a.compareTo(b) } } ?: (text ?: "").compareTo(operand)
        return when (op) {
            "eq" -> text == operand
            "neq" -> text != operand
            "gt" -> text != null && compare() > 0
            "gte" -> text != null && compare() >= 0
            "lt" -> text != null && compare() < 0
            "lte" -> text != null && compare() <= 0
            "like", "ilike" -> text != null && Regex(
                operand.split('*', '%').joinToString(".*") { Regex.escape(it) },
                if (op == "ilike") setOf(RegexOption.IGNORE_CASE) else emptySet(),
            ).matches(text)
            "in" -> text in operand.removePrefix("(").removeSuffix(")").split(',').map { it.trim('"') }
            "is" -> if (operand == "null") cell == null || cell is JsonNull else text == operand
            else -> false
        }
    }

    private fun JsonObject.matches(args: JsonObject, vararg columns: String) =
        columns.all { column -> this[column] == args["p_$column"] }

    override fun close() = server.close()
}
