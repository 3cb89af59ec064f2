// Stand-in for the app's Supabase project, which can't be had here: PostgREST RPC calls
// (POST /rest/v1/rpc/<name>) and table reads (GET /rest/v1/<table> with PostgREST filters), answered
// from the data file stubs/data/supabase.json, and GoTrue's sign-up, sign-in (password, email OTP,
// Google ID token and OAuth) and sessions (/auth/v1), with the account-sync RPCs on each user's own
// rows, and the edge function seema-subtitles (GET /functions/v1/seema-subtitles: action=search finds
// a title's subtitle files by type, TMDB or IMDb id and episode in the data file's "functions" part,
// action=download serves one from stubs/data/subtitles), over HTTPS on loopback. The app reaches it through the
// build settings of the stand-ins profile (BuildConfig.SUPABASE_URL and SUPABASE_ANON_KEY).
package com.evnovia.app.stubs

import com.evnovia.app.BuildConfig
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlin.random.Random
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
        route("/functions/v1/seema-subtitles") { seemaSubtitles(it) }
        // The browser's leg of OAuth: it carries no apikey.
        route("/auth/v1/authorize") { authorize(it) }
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
                        "id_token" -> idTokenUser(body)
                        else -> null
                    } ?: return@route StandInResponse(400, """{"code":400,"error_code":"invalid_credentials","msg":"Invalid login credentials"}""")
                    StandInResponse(200, newSession(user).toString())
                }
                "user" -> sessions[request.bearer()]?.let { id -> StandInResponse(200, userJson(rows("auth_users").first { it.text("id") == id }).toString()) }
                    ?: StandInResponse(401, """{"message":"invalid JWT"}""")
                "logout" -> {
                    sessions.remove(request.bearer())
                    StandInResponse(204, ByteArray(0))
                }
                "signup" -> signUp(body)
                "otp" -> sendOtp(body)
                "verify" -> verifyOtp(body)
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

    // Sign-up, email OTP and Google: the ID token grant and the browser's leg of OAuth.

    /** The codes that email OTP sign-in sent, by address: the mailbox a test reads. */
    val sentOtps = mutableMapOf<String, String>()

    private fun userByEmail(email: String?) = rows("auth_users").firstOrNull { it.text("email").equals(email, ignoreCase = true) }

    private fun createUser(email: String, password: String? = null) = buildJsonObject {
        put("id", UUID.randomUUID().toString())
        put("email", email.lowercase())
        put("password", password)
        put("created_at", Instant.now().toString())
    }.also { rows("auth_users") += it }

    /** Email sign-up, with the project's auto-confirm on: the new user gets a session at once. */
    private fun signUp(body: JsonObject): StandInResponse {
        val email = body.text("email") ?: return StandInResponse(400, """{"code":400,"error_code":"validation_failed","msg":"Email is required"}""")
        if (userByEmail(email) != null) return StandInResponse(422, """{"code":422,"error_code":"user_already_exists","msg":"User already registered"}""")
        return StandInResponse(200, newSession(createUser(email, body.text("password"))).toString())
    }

    private fun sendOtp(body: JsonObject): StandInResponse {
        val email = body.text("email").orEmpty().lowercase()
        if (userByEmail(email) == null) {
            if (body["create_user"]?.jsonPrimitive?.booleanOrNull != true) {
                return StandInResponse(422, """{"code":422,"error_code":"otp_disabled","msg":"Signups not allowed for otp"}""")
            }
            createUser(email)
        }
        sentOtps[email] = Random.nextInt(100_000, 1_000_000).toString()
        return StandInResponse(200, "{}")
    }

    private fun verifyOtp(body: JsonObject): StandInResponse {
        val email = body.text("email").orEmpty().lowercase()
        if (body.text("type") != "email" || sentOtps[email] == null || sentOtps[email] != body.text("token")) {
            return StandInResponse(403, """{"code":403,"error_code":"otp_expired","msg":"Token has expired or is invalid"}""")
        }
        sentOtps.remove(email)
        return StandInResponse(200, newSession(userByEmail(email)!!).toString())
    }

    /** The Supabase user of one of Google's accounts (the data's google_accounts), made on first sign-in. */
    private fun googleUser(account: JsonObject) = userByEmail(account.text("email")) ?: createUser(account.text("email")!!)

    /** A Google ID token (header.payload.signature) of one of Google's accounts, its nonce the SHA-256 hex of the raw one sent. */
    private fun idTokenUser(body: JsonObject): JsonObject? {
        if (body.text("provider") != "google") return null
        val payload = body.text("id_token")?.split('.')?.getOrNull(1) ?: return null
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload))).jsonObject
        val account = rows("google_accounts").firstOrNull { it.text("sub") == claims.text("sub") } ?: return null
        val nonce = body.text("nonce")?.let { raw -> MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).joinToString("") { "%02x".format(it) } }
        return if (claims.text("nonce") == nonce) googleUser(account) else null
    }

    /**
     * GET /auth/v1/authorize?provider=google&redirect_to=…: Google's consent by the account signed in
     * on this host's browser (the first of google_accounts), then the redirect back to the app with
     * the session in the fragment, as the implicit flow that the client asks for.
     */
    private fun authorize(request: StandInRequest): StandInResponse {
        val redirect = request.query.firstOrNull { it.first == "redirect_to" }?.second
        val account = rows("google_accounts").firstOrNull()
        if (("provider" to "google") !in request.query || redirect == null || account == null) {
            return StandInResponse(400, """{"code":400,"error_code":"validation_failed","msg":"Unsupported provider"}""")
        }
        val session = newSession(googleUser(account))
        val fragment = listOf("access_token", "expires_at", "expires_in", "refresh_token", "token_type").joinToString("&") { "$it=${session.text(it)}" }
        return StandInResponse(302, ByteArray(0), headers = mapOf("Location" to "$redirect#$fragment"))
    }

    // Account sync: each user's profile, with its watch history and library, and the account's
    // searches and preferences. Every call needs a session; a profile id must be the caller's own.

    init {
        rpcs += mapOf(
            "ensure_default_profile" to { _, user -> profile(user!!, null).profileJson() },
            "merge_guest_state" to { args, user -> mergeGuestState(args, user!!) },
            "pull_account_sync_snapshot" to { args, user -> pullAccountSnapshot(args, user!!) },
            "sync_account_search_and_prefs" to { args, user -> syncSearchAndPrefs(args, user!!) },
            "delete_watch_progress_item" to { args, user -> deleteWatchProgress(args, user!!) },
        )
        signedInRpcs += listOf("ensure_default_profile", "merge_guest_state", "pull_account_sync_snapshot", "sync_account_search_and_prefs", "delete_watch_progress_item")
    }

    /** The user's default profile (the first, made on first use), or with an id that profile if it is the user's. */
    private fun profile(user: String, id: String?): JsonObject {
        val profiles = rows("profiles")
        if (id != null) return profiles.firstOrNull { it.text("id") == id && it.text("user_id") == user } ?: error("profile not found")
        return profiles.firstOrNull { it.text("user_id") == user } ?: buildJsonObject {
            put("id", UUID.randomUUID().toString())
            put("user_id", user)
            put("name", "Default")
        }.also { profiles += it }
    }

    private fun JsonObject.profileJson() = JsonObject(filterKeys { it == "id" || it == "name" })

    private fun mergeGuestState(args: JsonObject, user: String): JsonElement {
        val id = profile(user, args.text("p_profile_id")).text("id")!!
        return buildJsonObject {
            put("profile_id", id)
            put("merged_history_count", mergeRows("watch_history", id, args["p_history"], "canonical_id", "season_number", "episode_number"))
            put("merged_library_count", mergeRows("library_items", id, args["p_library"], "canonical_id"))
        }
    }

    /** One row per profile and key: an incoming row replaces a stored one unless that is newer. Counts the rows written. */
    private fun mergeRows(table: String, profileId: String, items: JsonElement?, vararg key: String): Int {
        val rows = rows(table)
        return (items as? JsonArray).orEmpty().count { item ->
            val incoming = JsonObject(item.jsonObject + ("profile_id" to JsonPrimitive(profileId)))
            val i = rows.indexOfFirst { row -> row.text("profile_id") == profileId && key.all { row.text(it) == incoming.text(it) } }
            when {
                i < 0 -> rows.add(incoming)
                rows[i].text("updated_at").orEmpty() > incoming.text("updated_at").orEmpty() -> false
                else -> { rows[i] = incoming; true }
            }
        }
    }

    private fun pullAccountSnapshot(args: JsonObject, user: String): JsonElement {
        val profile = profile(user, args.text("p_profile_id"))
        fun profileRows(table: String) = JsonArray(
            rows(table).filter { it.text("profile_id") == profile.text("id") }.sortedByDescending { it.text("updated_at") }.map { JsonObject(it - "profile_id") },
        )
        return buildJsonObject {
            put("profile", profile.profileJson())
            put("watch_history", profileRows("watch_history"))
            put("library_items", profileRows("library_items"))
            put("search_history", userRow("account_search_history", user)?.get("queries") ?: JsonArray(emptyList()))
            put("preferences", userRow("account_preferences", user)?.let { JsonObject(it - "user_id") } ?: JsonNull)
        }
    }

    /** Replaces the account's searches and sets the preferences that are given; a key left out stays. */
    private fun syncSearchAndPrefs(args: JsonObject, user: String): JsonElement {
        args["p_search_queries"]?.let { setUserRow("account_search_history", user, mapOf("queries" to it)) }
        val prefs = listOf("quality", "language").mapNotNull { name -> args["p_preferred_$name"]?.let { "preferred_$name" to it } }.toMap()
        if (prefs.isNotEmpty()) setUserRow("account_preferences", user, prefs + ("updated_at" to JsonPrimitive(Instant.now().toString())))
        return JsonNull
    }

    private fun userRow(table: String, user: String) = rows(table).firstOrNull { it.text("user_id") == user }

    private fun setUserRow(table: String, user: String, values: Map<String, JsonElement>) {
        val rows = rows(table)
        val i = rows.indexOfFirst { it.text("user_id") == user }
        if (i >= 0) rows[i] = JsonObject(rows[i] + values) else rows += JsonObject(mapOf("user_id" to JsonPrimitive(user)) + values)
    }

    private fun deleteWatchProgress(args: JsonObject, user: String): JsonElement {
        val id = profile(user, args.text("p_profile_id")).text("id")
        rows("watch_history").removeAll { row ->
            row.text("profile_id") == id && listOf("canonical_id", "season_number", "episode_number").all { row.text(it) == args.text("p_$it") }
        }
        return JsonNull
    }


    /** The edge function: the search lists the matching files as download URLs on itself. */
    private fun seemaSubtitles(request: StandInRequest): StandInResponse {
        fun param(name: String) = request.query.firstOrNull { it.first == name }?.second
        val files = data["functions"]!!.jsonObject["seema-subtitles"]!!.jsonArray.map { it.jsonObject }
        return when (param("action")) {
            "search" -> {
                val found = files.filter { file ->
                    file.text("type") == param("type") && file.text("season") == param("season") && file.text("episode") == param("episode") &&
                        ((param("tmdb_id") != null && file.text("tmdb_id") == param("tmdb_id")) || (param("imdb_id") != null && file.text("imdb_id") == param("imdb_id")))
                }
                StandInResponse(200, buildJsonObject {
                    put("tracks", JsonArray(found.map { file ->
                        buildJsonObject {
                            put("url", "${BuildConfig.SUPABASE_URL}/functions/v1/seema-subtitles?action=download&id=${file.text("id")}")
                            put("language", file.text("language"))
                            put("format", file.text("format"))
                        }
                    }))
                }.toString())
            }
            "download" -> files.firstOrNull { it.text("id") == param("id") }
                ?.let { StandInResponse(200, StandInServer.dataFile("subtitles/${it.text("file")}").readBytes(), "text/plain; charset=utf-8") }
                ?: StandInResponse(404, """{"message":"no subtitle"}""")
            else -> StandInResponse(400, """{"message":"unknown action"}""")
        }
    }

    override fun close() = server.close()

    companion object {
        val FAILURE_DEBOUNCE: Duration = Duration.ofSeconds(30)
        const val FAILURES_TO_EXPIRE = 3
    }
}
