// Stand-in for GitHub's releases (api.github.com and the release download hosts), which can't be had
// here, on https://localhost:54331 (BuildConfig.GITHUB_API_URL in the stand-ins profile): the REST
// API's latest release of a repository (GET /repos/{owner}/{repo}/releases/latest: the newest release
// that is neither a draft nor a prerelease, 404 when there is none) and its assets
// (/{owner}/{repo}/releases/download/{tag}/{name}): the release-meta.json that the updater reads,
// written from the release's data in stubs/data/github.json with the URL and SHA-256 of its APK, and
// the APK itself, one of the small signed APKs the build makes (build/release-apks.sh).
package com.evnovia.app.stubs

import com.evnovia.app.BuildConfig
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class GitHubReleasesStandIn(
    dataFile: File = StandInServer.dataFile("github.json"),
    private val apkDir: File = File(System.getProperty("seema.stubs.releases", "target/stand-in-releases")),
    port: Int = URI(BuildConfig.GITHUB_API_URL).port,
) : AutoCloseable {
    /** Repository ("owner/name") to its releases, newest first. */
    val releases: MutableMap<String, MutableList<JsonObject>> =
        Json.parseToJsonElement(dataFile.readText()).jsonObject
            .mapValues { (_, list) -> list.jsonArray.map { it.jsonObject }.toMutableList() }.toMutableMap()

    private val origin = "https://localhost:$port"

    private val server = StandInServer(port).apply {
        route("/repos/") { request ->
            val parts = request.path.removePrefix("/repos/").split('/')
            val release = releases["${parts[0]}/${parts.getOrNull(1)}"].takeIf { parts.drop(2) == listOf("releases", "latest") }
                ?.firstOrNull { !it.flag("draft") && !it.flag("prerelease") }
                ?: return@route StandInResponse(404, """{"message":"Not Found"}""")
            StandInResponse(200, releaseJson("${parts[0]}/${parts[1]}", release).toString())
        }
        route("/") { request ->
            // /{owner}/{repo}/releases/download/{tag}/{name}
            val parts = request.path.removePrefix("/").split('/')
            val release = releases["${parts[0]}/${parts.getOrNull(1)}"].takeIf { parts.size == 6 && parts[2] == "releases" && parts[3] == "download" }
                ?.firstOrNull { it.text("tag_name") == parts[4] }
                ?: return@route StandInResponse(404, "Not Found", "text/plain")
            when (parts[5]) {
                "release-meta.json" -> StandInResponse(200, metaJson("${parts[0]}/${parts[1]}", release).toString())
                release.text("apk") -> StandInResponse(200, apkFile(release).readBytes(), "application/vnd.android.package-archive")
                else -> StandInResponse(404, "Not Found", "text/plain")
            }
        }
    }

    /** Where an asset of [repo]'s release [tag] is downloaded from. */
    fun assetUrl(repo: String, tag: String, name: String) = "$origin/$repo/releases/download/$tag/$name"

    /** The SHA-256 (lower-case hex) of a release's APK, as its release-meta.json gives it. */
    fun sha256(apk: String): String =
        MessageDigest.getInstance("SHA-256").digest(File(apkDir, apk).readBytes()).joinToString("") { "%02x".format(it) }

    private fun apkFile(release: JsonObject) = File(apkDir, release.text("apk"))

    private fun releaseJson(repo: String, release: JsonObject) = buildJsonObject {
        put("tag_name", release.text("tag_name"))
        put("draft", release.flag("draft"))
        put("prerelease", release.flag("prerelease"))
        put("assets", JsonArray(listOf("release-meta.json", release.text("apk")).map { name ->
            buildJsonObject {
                put("name", name)
                put("browser_download_url", assetUrl(repo, release.text("tag_name"), name))
            }
        }))
    }

    private fun metaJson(repo: String, release: JsonObject) = JsonObject(
        release["meta"]!!.jsonObject + mapOf(
            "apk_download_url" to JsonPrimitive(assetUrl(repo, release.text("tag_name"), release.text("apk"))),
            "sha256" to JsonPrimitive(sha256(release.text("apk"))),
        ),
    )

    private fun JsonObject.text(key: String) = this[key]!!.jsonPrimitive.content

    private fun JsonObject.flag(key: String) = this[key]?.jsonPrimitive?.booleanOrNull == true

    override fun close() = server.close()
}
