// Stand-in for the app's Supabase project, which can't be had here: PostgREST RPC calls
// (POST /rest/v1/rpc/<name>) and table reads (GET /rest/v1/<table> with PostgREST filters), answered
// from the data file stubs/data/supabase.json, and GoTrue's email sign-in and sessions (/auth/v1),
// over HTTPS on loopback. The app reaches it through the
// build settings of the stand-ins profile (BuildConfig.SUPABASE_URL and SUPABASE_ANON_KEY).
package com.evnovia.app.stubs

import com.evnovia.app.BuildConfig
import java.io.File
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class SupabaseStandIn(
    dataFile: File = StandInServer.dataFile("supabase.json"),
    port: Int = URI(BuildConfig.SUPABASE_URL).port,
    private val anonKey: String = BuildConfig.SUPABASE_ANON_KEY,
) : AutoCloseable {
    private val data: JsonObject = Json.parseToJsonElement(dataFile.readText()).jsonObject

    /** The tables, each a list of rows; RPCs that write change them. */
    val tables: MutableMap<String, MutableList<JsonObject>> =
        data["tables"]?.jsonObject.orEmpty().mapValues { (_, rows) -> rows.jsonArray.map { it.jsonObject }.toMutableList() }.toMutableMap()

    /** Access and refresh tokens of the sessions it issued, to the user id. */
    private val sessions = mutableMapOf<String, String>()

    /**
     * RPC name to its work: JSON arguments and the signed-in user's id (null for the anon key) in,
     * JSON result out. An RPC in [signedInRpcs] refuses callers without a session, as row-level
     * security would.
     */
    val rpcs: MutableMap<String, (JsonObject, String?) -> JsonElement> = mutableMapOf(
        "get_seema_bootstrap_config" to { args, _ ->
            // The config stored for the package and platform, or null as the SQL function returns.
            rows("bootstrap_configs").firstOrNull { it.matches(args, "package_name", "platform") }?.get("config") ?: JsonNull
        },
        "get_latest_seema_build" to { args, _ ->
            rows("seema_builds").filter { it.matches(args, "package_name", "platform") }
                .maxByOrNull { it["version_code"]?.jsonPrimitive?.intOrNull ?: 0 } ?: JsonNull
        },
        "upsert_media_source_binding" to { args, _ -> upsertBinding(args) },
        "report_binding_failure" to { args, _ -> reportBindingFailure(args) },
    )
    val signedInRpcs = mutableSetOf("upsert_media_source_binding", "report_binding_failure")

    private val server = StandInServer(port).apply {
        route("/rest/v1/") { request ->
            if (request.header("apikey") != anonKey) return@route StandInResponse(401, """{"message":"Invalid API key"}""")
            val name = request.path.removePrefix("/rest/v1/")
            when {
                request.method == "POST" && name.startsWith("rpc/") -> {
                    val rpc = rpcs[name.removePrefix("rpc/")]
                        ?: return@route StandInResponse(404, """{"code":"PGRST202","message":"function not found"}""")
                    val user = sessions[request.bearer()]
                    if (user == null && name.removePrefix("rpc/") in signedInRpcs) {
                        return@route StandInResponse(401, """{"code":"42501","message":"permission denied"}""")
                    }
                    val args = request.body.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
                    StandInResponse(200, rpc(args, user).toString())
                }
                request.method == "GET" -> StandInResponse(200, JsonArray(select(name, request.query)).toString())
                else -> StandInResponse(405, """{"message":"method not allowed"}""")
            }
        }
        route("/auth/v1/") { request ->
            if (request.header("apikey") != anonKey) return@route StandInResponse(401, """{"message":"Invalid API key"}""")
            val body = request.body.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
            when (request.path.removePrefix("/auth/v1/")) {
                "token" -> {
                    val user = when (request.query.firstOrNull { it.first == "grant_type" }?.second) {
                        "password" -> rows("auth_users").firstOrNull {
                            it.text("email").equals(body.text("email"), ignoreCase = true) && it.text("password") == body.text("password")
                        }
                        "refresh_token" -> sessions.remove(body.text("refresh_token"))?.let { id -> rows("auth_users").first { it.text("id") == id } }
                        else -> null
                    } ?: return@route StandInResponse(400, """{"error":"invalid_grant","error_description":"Invalid login credentials"}""")
                    StandInResponse(200, newSession(user).toString())
                }
                "user" -> sessions[request.bearer()]?.let { id -> StandInResponse(200, userJson(rows("auth_users").first { it.text("id") == id }).toString()) }
                    ?: StandInResponse(401, """{"message":"invalid JWT"}""")
                "logout" -> {
                    sessions.remove(request.bearer())
                    StandInResponse(204, ByteArray(0))
                }
                else -> StandInResponse(404, """{"message":"not found"}""")
            }
        }
    }

    private fun StandInRequest.bearer() = header("Authorization")?.removePrefix("Bearer ")?.takeIf { it != anonKey }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun newSession(user: JsonObject): JsonObject {
        val access = "sb-access-" + UUID.randomUUID()
        val refresh = "sb-refresh-" + UUID.randomUUID()
        val id = user.text("id")!!
        sessions[access] = id
        sessions[refresh] = id
        return buildJsonObject {
            put("access_token", access)
            put("token_type", "bearer")
            put("expires_in", 3600)
            put("expires_at", Instant.now().epochSecond + 3600)
            put("refresh_token", refresh)
            put("user", userJson(user))
        }
    }

    private fun userJson(user: JsonObject) = buildJsonObject {
        put("id", user.text("id"))
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", user.text("email"))
        put("created_at", user.text("created_at"))
        put("app_metadata", buildJsonObject { put("provider", "email") })
        put("user_metadata", JsonObject(emptyMap()))
    }

    /**
     * One binding per (canonical_id, source_id): written with a lifetime of p_ttl_days and its
     * failures cleared; a protected binding (set by an admin) is left as it is.
     */
    private fun upsertBinding(args: JsonObject): JsonElement {
        val table = rows("media_source_bindings")
        val index = table.indexOfFirst { it.text("canonical_id") == args.text("p_canonical_id") && it.text("source_id") == args.text("p_source_id") }
        if (index >= 0 && table[index]["is_protected"]?.jsonPrimitive?.booleanOrNull == true) return JsonNull
        val ttlDays = args.text("p_ttl_days")?.toLong() ?: 7
        val row = buildJsonObject {
            put("canonical_id", args.text("p_canonical_id"))
            put("source_id", args.text("p_source_id"))
            put("external_url", args.text("p_external_url"))
            put("external_id", args.text("p_external_id"))
            put("confidence_score", args.text("p_confidence_score")?.toDouble())
            put("match_method", args.text("p_match_method"))
            put("fail_count", 0)
            put("expires_at", Instant.now().plus(Duration.ofDays(ttlDays)).toString())
        }
        if (index >= 0) table[index] = row else table += row
        return JsonNull
    }

    /**
     * Counts a failure of a binding: failures within [FAILURE_DEBOUNCE] of the last one count once,
     * the [FAILURES_TO_EXPIRE]th expires the binding, and a protected binding never expires.
     */
    private fun reportBindingFailure(args: JsonObject): JsonElement {
        val table = rows("media_source_bindings")
        val index = table.indexOfFirst { it.text("canonical_id") == args.text("p_canonical_id") && it.text("source_id") == args.text("p_source_id") }
        if (index < 0) return buildJsonObject { put("found", false) }
        val row = table[index]
        val failCount = row["fail_count"]?.jsonPrimitive?.intOrNull ?: 0
        val isProtected = row["is_protected"]?.jsonPrimitive?.booleanOrNull == true
        val last = row.text("last_failure_at")?.let(Instant::parse)
        val now = Instant.now()
        val debounced = last != null && Duration.between(last, now) < FAILURE_DEBOUNCE
        val newCount = if (debounced || isProtected) failCount else failCount + 1
        val expired = !isProtected && newCount >= FAILURES_TO_EXPIRE
        table[index] = JsonObject(
            row + mapOf(
                "fail_count" to JsonPrimitive(newCount),
                "last_failure_at" to JsonPrimitive(if (debounced) last.toString() else now.toString()),
            ) + (if (expired) mapOf("expires_at" to JsonPrimitive(now.toString())) else emptyMap()),
        )
        return buildJsonObject {
            put("found", true)
            put("fail_count", newCount)
            put("expired", expired)
            put("protected", isProtected)
            put("debounced", debounced)
        }
    }

    fun rows(table: String): MutableList<JsonObject> = tables.getOrPut(table) { mutableListOf() }

    /** The PostgREST filters the app sends: column=op.value (eq, ilike), or=(…), and limit. */
    private fun select(table: String, query: List<Pair<String, String>>): List<JsonObject> {
        val result = rows(table).filter { row ->
            query.all { (name, value) ->
                when (name) {
                    "select", "limit" -> true
                    "or" -> splitConditions(value.removePrefix("(").removeSuffix(")")).any { condition ->
                        val column = condition.substringBefore('.')
                        test(row[column], condition.substringAfter('.'))
                    }
                    else -> test(row[name], value)
                }
            }
        }
        val limit = query.firstOrNull { it.first == "limit" }?.second?.toInt() ?: Int.MAX_VALUE
        return result.take(limit)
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
        return when (op) {
            "eq" -> text == operand
            "ilike" -> text != null && Regex(operand.split('*', '%').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE).matches(text)
            else -> false
        }
    }

    private fun JsonObject.matches(args: JsonObject, vararg columns: String) =
        columns.all { column -> this[column] == args["p_$column"] }

    override fun close() = server.close()

    companion object {
        val FAILURE_DEBOUNCE: Duration = Duration.ofSeconds(30)
        const val FAILURES_TO_EXPIRE = 3
    }
}
