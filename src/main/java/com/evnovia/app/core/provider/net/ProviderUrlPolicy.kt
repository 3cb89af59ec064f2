/*
 * Decides whether a provider URL, hostname or resolved address may be contacted, and throws
 * ProviderSecurityException when it may not. validateUrl checks the raw text and scheme, parses it
 * with OkHttp, rejects credentials and passes the host to validateHostname. validateHostname
 * filters loopback and internal names, sends IP literals through the same byte rules that
 * validateResolvedAddress applies after DNS, and otherwise requires a dotted name. Both paths end
 * in isBlockedIpBytes, which covers IPv4 ranges, IPv6 ranges and IPv4 embedded in IPv6. The
 * loopback flag is the only instance state, and every check passes it down.
 */
package com.evnovia.app.core.provider.net

import com.evnovia.app.BuildConfig
import com.evnovia.app.core.provider.model.ProviderSecurityException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * SSRF-hardened URL policy for provider HTTP traffic.
 *
 * - HTTPS-only scheme enforcement; blocks `file`, `data`, `javascript`, and all non-HTTP(S) URLs.
 * - Hostname validation before DNS resolution (internal names, FQDN requirements).
 * - Post-resolution IP filtering (loopback IPv4/IPv6, RFC 1918, link-local, metadata endpoints,
 *   multicast, reserved ranges).
 * - Embedded credential rejection (`user:pass@host` URLs).
 * - Header redaction for logging ([isSensitiveHeader]).
 */
class ProviderUrlPolicy(
    internal val allowLoopbackForTesting: Boolean = false,
) {
    /** Validate a raw provider base URL string; returns parsed [HttpUrl] or rejects with a security error. */
    fun validateUrl(rawUrl: String, allowHttp: Boolean = false): HttpUrl {
        val trimmed = rawUrl.trim()
        if (trimmed.isEmpty()) {
            throw ProviderSecurityException("Provider URL must not be blank.")
        }
        // The check runs after trim(), so only control characters inside the URL, such as an
        // embedded tab or newline, reach it.
        if (trimmed.any { it.code < 0x20 || it.code == 0x7F }) {
            throw ProviderSecurityException("Provider URL contains forbidden control characters.")
        }

        // The scheme is read from the raw text before parsing, so "javascript:alert(1)" (no "://")
        // and "://host" (schemeEnd 0) both yield an empty scheme and are rejected.
        val schemeEnd = trimmed.indexOf("://")
        val scheme = if (schemeEnd > 0) trimmed.substring(0, schemeEnd).lowercase() else ""
        if (scheme != "https" && scheme != "http") {
            throw ProviderSecurityException("Blocked non-HTTP(S) URL scheme in provider request.")
        }
        if (scheme == "http" && !allowHttp) {
            throw ProviderSecurityException("Insecure http:// URL is blocked (HTTPS required): $trimmed")
        }

        // toHttpUrlOrNull returns null for text OkHttp cannot parse; that case becomes a security
        // error instead of propagating null.
        val url = trimmed.toHttpUrlOrNull()
            ?: throw ProviderSecurityException("Malformed provider URL: $trimmed")

        if (url.username.isNotEmpty() || url.password.isNotEmpty()) {
            throw ProviderSecurityException("Provider URL must not contain embedded credentials.")
        }

        // The host check runs last, so a URL that passes has a parsed form, an allowed scheme, no
        // credentials and a permitted host.
        validateHostname(url.host)
        return url
    }

    /** Validate a hostname before any DNS lookup. */
    @Throws(ProviderSecurityException::class)
    fun validateHostname(rawHost: String) {
        // Normalizes before every comparison, e.g. "[FE80::1%eth0]" becomes "fe80::1" and
        // "LocalHost." becomes "localhost".
        val zoneStripped = rawHost.trim().lowercase().trimEnd('.').removePrefix("[").removeSuffix("]")
            .substringBefore('%')
        if (zoneStripped.isEmpty()) {
            throw ProviderSecurityException("Provider URL host is empty.")
        }

        // Allowed loopback names return early and skip the FQDN rule below, so "localhost" passes
        // when the flag is on.
        if (zoneStripped in LOOPBACK_HOSTNAMES) {
            if (!allowLoopbackForTesting) {
                throw ProviderSecurityException("Blocked loopback hostname: $zoneStripped")
            }
            return
        }
        if (zoneStripped.endsWith(".localhost")) {
            if (!allowLoopbackForTesting) {
                throw ProviderSecurityException("Blocked loopback hostname: $zoneStripped")
            }
            return
        }

        if (zoneStripped in BLOCKED_INTERNAL_HOSTNAMES) {
            throw ProviderSecurityException("Blocked internal hostname: $zoneStripped")
        }
        if (BLOCKED_INTERNAL_SUFFIXES.any { zoneStripped.endsWith(it) }) {
            throw ProviderSecurityException("Blocked internal hostname: $zoneStripped")
        }

        parseIpLiteralBytesOrNull(zoneStripped)?.let { bytes ->
            validateIpBytes(bytes, label = zoneStripped)
            return
        }

        // Require FQDN with at least one dot for non-IP production targets.
        if ('.' !in zoneStripped) {
            throw ProviderSecurityException("Blocked non-FQDN hostname: $zoneStripped")
        }
    }

    /** Validate a resolved DNS address before opening a socket. */
    @Throws(ProviderSecurityException::class)
    fun validateResolvedAddress(address: InetAddress, hostLabel: String = address.hostAddress.orEmpty()) {
        validateIpBytes(address.address, hostLabel)
    }

    @Throws(ProviderSecurityException::class)
    fun validateIpBytes(bytes: ByteArray, label: String) {
        if (isBlockedIpBytes(bytes, allowLoopbackForTesting)) {
            throw ProviderSecurityException("Blocked private, loopback, or metadata IP target: $label")
        }
    }

    /**
     * PRODUCTION takes its loopback permission from BuildConfig, so builds differ only in that
     * flag.
     */
    companion object {
        // Loopback stays blocked unless the build setting PROVIDER_ALLOW_LOOPBACK (off by default) allows it.
        val PRODUCTION: ProviderUrlPolicy = ProviderUrlPolicy(allowLoopbackForTesting = BuildConfig.PROVIDER_ALLOW_LOOPBACK)

        /**
         * Compared against names after trim and lowercase, so "Authorization " counts as
         * sensitive.
         */
        private val SENSITIVE_HEADERS: Set<String> = setOf(
            "authorization",
            "cookie",
            "proxy-authorization",
        )

        private val LOOPBACK_HOSTNAMES: Set<String> = setOf(
            "localhost",
            "localhost.localdomain",
            "ip6-localhost",
            "ip6-loopback",
        )

        private val BLOCKED_INTERNAL_HOSTNAMES: Set<String> = setOf(
            "metadata",
            "metadata.google.internal",
            "metadata.google",
            "instance-data",
        )

        /**
         * Each suffix starts with a dot, so "printer.local" is blocked but "mylocal.com" is not.
         */
        private val BLOCKED_INTERNAL_SUFFIXES: List<String> = listOf(
            ".local",
            ".internal",
            ".localdomain",
            ".home.arpa",
        )

        fun isSensitiveHeader(name: String): Boolean =
            name.trim().lowercase() in SENSITIVE_HEADERS

        fun originKey(url: HttpUrl): String =
            "${url.scheme.lowercase()}://${url.host.lowercase()}:${url.port}"

        /**
         * Parse an IPv4 or IPv6 literal; IPv4 also accepts non-standard octal/hex/short forms used in SSRF payloads.
         */
        fun parseIpLiteralBytesOrNull(host: String): ByteArray? {
            val stripped = host.trim().lowercase().removePrefix("[").removeSuffix("]").substringBefore('%')
            if (stripped.isEmpty()) return null
            // A colon is taken as an IPv6 literal; anything else is tried as IPv4 and yields null
            // if it is not numeric.
            if (':' in stripped) return parseIpv6LiteralBytes(stripped)
            return parseIpv4LiteralBytes(stripped)
        }

        private fun parseIpv4LiteralBytes(host: String): ByteArray? {
            val parts = host.split('.')
            // split always returns at least one part; more than four parts cannot be IPv4.
            if (parts.isEmpty() || parts.size > 4) return null
            val nums = LongArray(parts.size)
            for (i in parts.indices) {
                val p = parts[i]
                // An empty part, as in "1..2" or "1.2.3.4.", makes the text a non-literal.
                if (p.isEmpty()) return null
                val value = when {
                    p.startsWith("0x") || p.startsWith("0X") -> {
                        // A bare "0x" has no digits and is rejected; "0x7f" parses as 127.
                        if (p.length <= 2) return null
                        p.substring(2).toLongOrNull(16) ?: return null
                    }
                    // A leading zero means octal, e.g. "010" is 8 and "08" returns null.
                    p.length > 1 && p.startsWith("0") -> {
                        if (!p.all { it in '0'..'7' }) return null
                        p.toLongOrNull(8) ?: return null
                    }
                    else -> {
                        if (!p.all { it in '0'..'9' }) return null
                        p.toLongOrNull(10) ?: return null
                    }
                }
                // Guards against signed hex such as "0x-1", which toLongOrNull(16) reads as -1.
                if (value < 0) return null
                nums[i] = value
            }
            val ip = when (nums.size) {
                1 -> {
                    if (nums[0] > 0xFFFF_FFFFL) return null
                    nums[0]
                }
                2 -> {
                    if (nums[0] > 255 || nums[1] > 0xFF_FFFFL) return null
                    (nums[0] shl 24) or nums[1]
                }
                3 -> {
                    if (nums[0] > 255 || nums[1] > 255 || nums[2] > 0xFFFFL) return null
                    (nums[0] shl 24) or (nums[1] shl 16) or nums[2]
                }
                4 -> {
                    if (nums.any { it > 255 }) return null
                    (nums[0] shl 24) or (nums[1] shl 16) or (nums[2] shl 8) or nums[3]
                }
                else -> return null
            }
            // Writes the 32-bit value in network byte order, highest octet first.
            return byteArrayOf(
                ((ip ushr 24) and 0xFF).toByte(),
                ((ip ushr 16) and 0xFF).toByte(),
                ((ip ushr 8) and 0xFF).toByte(),
                (ip and 0xFF).toByte(),
            )
        }

        private fun parseIpv6LiteralBytes(raw: String): ByteArray? {
            // Limits input to literal characters; the brackets make getByName parse it as an IPv6
            // literal, and any parse failure becomes null through runCatching.
            if (!raw.all { it in '0'..'9' || it in 'a'..'f' || it == ':' || it == '.' }) return null
            return runCatching {
                when (val addr = InetAddress.getByName("[$raw]")) {
                    is Inet4Address -> addr.address
                    is Inet6Address -> addr.address
                    else -> addr.address
                }
            }.getOrNull()
        }

        /**
         * Any length other than 4 or 16 bytes counts as blocked.
         */
        fun isBlockedIpBytes(bytes: ByteArray, allowLoopback: Boolean = false): Boolean =
            when (bytes.size) {
                4 -> isBlockedIpv4(bytes, allowLoopback)
                16 -> isBlockedIpv6(bytes, allowLoopback)
                else -> true
            }

        private fun isBlockedIpv4(b: ByteArray, allowLoopback: Boolean): Boolean {
            val a = b[0].toInt() and 0xFF
            val b1 = b[1].toInt() and 0xFF
            val c = b[2].toInt() and 0xFF
            return when {
                a == 127 -> !allowLoopback
                a == 0 -> true
                a == 10 -> true
                a == 100 && b1 in 64..127 -> true // CGNAT
                a == 169 && b1 == 254 -> true
                a == 172 && b1 in 16..31 -> true
                a == 192 && b1 == 0 && c == 0 -> true // IETF protocol assignments
                a == 192 && b1 == 168 -> true
                a == 198 && (b1 == 18 || b1 == 19) -> true // benchmark
                a >= 224 -> true // multicast + reserved
                else -> false
            }
        }

        private fun isBlockedIpv6(b: ByteArray, allowLoopback: Boolean): Boolean {
            // The unspecified address :: is always blocked; ::1 follows the loopback flag.
            if (b.all { it == 0.toByte() }) return true
            if (b.take(15).all { it == 0.toByte() } && b[15] == 1.toByte()) {
                return !allowLoopback
            }
            val b0 = b[0].toInt() and 0xFF
            val b1 = b[1].toInt() and 0xFF
            val b2 = b[2].toInt() and 0xFF
            val b3 = b[3].toInt() and 0xFF
            if ((b0 and 0xFE) == 0xFC) return true // unique-local fc00::/7
            if (b0 == 0xFE && (b1 and 0xC0) == 0x80) return true // link-local fe80::/10
            if (b0 == 0xFE && (b1 and 0xC0) == 0xC0) return true // site-local deprecated
            if (b0 == 0xFF) return true // multicast
            if (b.take(10).all { it == 0.toByte() } &&
                ((b[10].toInt() and 0xFF) == 0xFF) &&
                ((b[11].toInt() and 0xFF) == 0xFF)
            ) {
                val tail = byteArrayOf(b[12], b[13], b[14], b[15])
                return isBlockedIpv4(tail, allowLoopback)
            }
            if (b.take(12).all { it == 0.toByte() }) {
                val tail = byteArrayOf(b[12], b[13], b[14], b[15])
                return isBlockedIpv4(tail, allowLoopback)
            }
            // NAT64 well-known prefix 64:ff9b::/96
            if (b0 == 0x00 && b1 == 0x64 && b2 == 0xFF && b3 == 0x9B) {
                // Zero bytes 4–11 cover the whole 64:ff9b::/96 prefix, so every address in it is
                // blocked whatever IPv4 it embeds.
                if (b.slice(4..11).all { it == 0.toByte() }) return true
            }
            if (b0 == 0x00 && b1 == 0x64 && b2 == 0xFF && b3 == 0x9B &&
                (b[4].toInt() and 0xFF) == 0 && (b[5].toInt() and 0xFF) == 1
            ) {
                return true // NAT64 local-use
            }
            // 6to4 2002::/16 embedded IPv4 in bytes 2-5.
            if (b0 == 0x20 && b1 == 0x02) {
                val embedded = byteArrayOf(b[2], b[3], b[4], b[5])
                if (isBlockedIpv4(embedded, allowLoopback)) return true
            }
            // Teredo 2001::/32
            if (b0 == 0x20 && b1 == 0x01 && b2 == 0x00 && b3 == 0x00) return true
            // Any address that matched no blocked range is allowed.
            return false
        }
    }
}
