package com.evnovia.app.core.updater

import com.evnovia.app.BuildConfig
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object UpdaterSecurityPolicy {
    private val IPV4_LITERAL_RE = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")

    private val SAFE_FILENAME_CHARS_RE = Regex("[^A-Za-z0-9._-]")

    /**
     * Supabase public object path enforced for apk-releases.
     */
    const val SUPABASE_APK_RELEASES_PATH_PREFIX = "/storage/v1/object/public/apk-releases/"

    /**
     * Fixed host allowlist for production. No wildcard expansions allowed.
     */
    val ALLOWED_HOSTS = setOf(
        "github.com",
        "objects.githubusercontent.com",
        "release-assets.githubusercontent.com",
        "api.github.com"
    )

    /**
     * Pure derivation of the trusted Supabase host from the configured URL.
     * **Contract**: returns the host only if the URL is valid HTTPS, has no
     * embedded credentials, pins the standard 443 port, is not a raw IP
     * literal, and has a safe, public-looking hostname. Returns null otherwise.
     */
    fun configuredSupabaseHost(rawSupabaseUrl: String = BuildConfig.SUPABASE_URL): String? {
        val trimmed = rawSupabaseUrl.trim()
        val parsed = trimmed.toHttpUrlOrNull() ?: return null
        
        if (!parsed.isHttps || parsed.scheme != "https") return null
        if (parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) return null
        if (parsed.port != 443) return null

        val hostname = parsed.host.lowercase().trimEnd(*charArrayOf('.'))
        val cleanHostname = hostname.removePrefix("[").removeSuffix("]")

        if (cleanHostname.isEmpty() || IPV4_LITERAL_RE.matches(cleanHostname) || cleanHostname.contains(":")) {
            return null
        }
        if (!cleanHostname.contains(".")) {
            return null
        }
        
        // Block known privileged or local suffixes/hostnames
        if (cleanHostname in BLOCKED_SUPABASE_HOSTS || 
            cleanHostname.endsWith(".invalid") ||
            cleanHostname.endsWith(".local") ||
            cleanHostname.endsWith(".localhost") ||
            cleanHostname.endsWith(".internal")) {
            return null
        }

        return hostname
    }

    private val BLOCKED_SUPABASE_HOSTS = setOf(
        "localhost",
        "localhost.localdomain",
        "ip6-localhost",
        "ip6-loopback",
        "unconfigured.invalid"
    )

    /**
     * Validates a release URL strictly.
     *
     * Non-negotiable rules enforced:
     * - HTTPS only. No plain HTTP.
     * - No embedded username/password in host authority.
     * - Default strict port 443.
     * - Host is allowlisted or matching the exact configured Supabase custom host.
     * - Supabase URLs must start with the configured host's public APK release storage path.
     * - api.github.com URLs must stay under /repos/.
     * - Raw IP literals rejected.
     *
     * @param allowedSupabaseHost Only safe configured Supabase hosts are trusted.
     */
    @Throws(IOException::class)
    fun validateReleaseUrl(
        rawUrl: String,
        allowedSupabaseHost: String? = configuredSupabaseHost()
    ): HttpUrl {
        val trimmed = rawUrl.trim()
        if (trimmed.isEmpty()) throw IOException("Release URL must not be empty.")
        if (trimmed.contains("..") || trimmed.contains("%2e%2e", ignoreCase = true)) {
            throw IOException("Release URL must not contain path traversal segments.")
        }

        val url = trimmed.toHttpUrlOrNull() ?: throw IOException("Malformed release URL: $trimmed")

        // 1. Enforce strict HTTPS
        if (!url.isHttps || url.scheme != "https") {
            throw IOException("Release URL must strictly use https:// (got ${url.scheme}).")
        }

        // 2. Block embedded credentials
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
            throw IOException("Release URL must not embed credentials.")
        }

        // localhost passes the host and port rules only when the build setting UPDATER_ALLOW_LOOPBACK
        // (off by default) allows it.
        val isAllowedLoopback = BuildConfig.UPDATER_ALLOW_LOOPBACK && url.host == "localhost"

        // 3. Pin exact port to 443
        if (url.port != 443 && !isAllowedLoopback) {
            throw IOException("Release URL must use standard HTTPS port 443 (got ${url.port}).")
        }

        // 4. Validate host structure and block IP literals
        val host = url.host.lowercase().trimEnd(*charArrayOf('.'))
        val cleanHost = host.removePrefix("[").removeSuffix("]")
        
        if (cleanHost.isEmpty() || IPV4_LITERAL_RE.matches(cleanHost) || cleanHost.contains(":")) {
            throw IOException("Release URL cannot target raw IP literals ($cleanHost).")
        }

        val trustedSupabaseHost = allowedSupabaseHost
            ?.trim()
            ?.lowercase()
            ?.trimEnd(*charArrayOf('.'))
            ?.takeIf { it.isNotEmpty() }
        val isTrustedSupabase = trustedSupabaseHost != null && host == trustedSupabaseHost
        if (host !in ALLOWED_HOSTS && !isTrustedSupabase && !isAllowedLoopback) {
            throw IOException("Release URL host is not allowlisted: $host")
        }

        val path = url.encodedPath
        if (path.contains("..")) {
            throw IOException("Release URL path must not contain traversal segments: $path")
        }

        // 5. Strict path rules per host family
        when (host) {
            "api.github.com" -> {
                if (!path.startsWith("/repos/")) {
                    throw IOException("api.github.com updater requests must stay strictly under /repos/ (got $path).")
                }
            }
            else -> {
                if (isTrustedSupabase &&
                    (!path.startsWith(SUPABASE_APK_RELEASES_PATH_PREFIX) || path.length <= SUPABASE_APK_RELEASES_PATH_PREFIX.length)
                ) {
                    throw IOException("Supabase Storage updater requests must stay strictly under $SUPABASE_APK_RELEASES_PATH_PREFIX (got $path).")
                }
            }
        }

        return url
    }

    /**
     * Returns true if the given URL string passes all strict security gates.
     */
    fun isAllowedReleaseUrl(
        rawUrl: String,
        allowedSupabaseHost: String? = configuredSupabaseHost()
    ): Boolean {
        return runCatching { validateReleaseUrl(rawUrl, allowedSupabaseHost) }.isSuccess
    }

    /**
     * Strict math check to govern local update prompts.
     */
    fun isUpdateAvailable(currentVersionCode: Int, remoteVersionCode: Int): Boolean {
        return remoteVersionCode > currentVersionCode
    }

    /**
     * Determines if an update is strictly mandatory, preserving explicit flags
     * or triggering mandatory updates if user is behind minimum support.
     */
    fun computeIsMandatory(
        currentVersionCode: Int,
        remoteIsMandatory: Boolean,
        minSupportedVersionCode: Int
    ): Boolean {
        return remoteIsMandatory || currentVersionCode < minSupportedVersionCode
    }

    /**
     * Builds a sanitized APK file name from the version name and code.
     */
    fun sanitizeApkFileName(versionName: String, versionCode: Int): String {
        val safeVersion = SAFE_FILENAME_CHARS_RE.replace(versionName.trim(), "_").take(32).ifBlank { "release" }
        val safeCode = versionCode.coerceAtLeast(1)
        return "seema-$safeVersion-$safeCode.apk"
    }

    /**
     * Validates that the remote build package name matches the local trusted package name.
     */
    @Throws(IOException::class)
    fun validateBuildPackageName(remotePackageName: String?, expectedPackageName: String) {
        val remote = remotePackageName?.trim().orEmpty()
        val expected = expectedPackageName.trim()
        if (remote.isEmpty() || expected.isEmpty() || remote != expected) {
            throw IOException("Remote build package '$remote' does not match expected package '$expected'.")
        }
    }
}
