/*
 * Fixed DNS-over-HTTPS choices, each with a stored key, Arabic and English labels, an endpoint URL
 * and bootstrap IP literals. Stored keys map back to entries through fromWireKey.
 */
package com.evnovia.app.core.provider.net

import java.net.InetAddress

/** User-selectable DoH endpoint for provider HTTP. */
enum class DohPreset(
    val wireKey: String,
    val labelAr: String,
    val labelEn: String,
    val endpointUrl: String?,
    val bootstrapIps: List<String>,
) {
    /**
     * Has no endpoint and no bootstrap IPs. fromWireKey also falls back to this entry.
     */
    SYSTEM(
        wireKey = "system",
        labelAr = "النظام (افتراضي)",
        labelEn = "System Default",
        endpointUrl = null,
        bootstrapIps = emptyList(),
    ),
    CLOUDFLARE(
        wireKey = "cloudflare",
        labelAr = "Cloudflare (1.1.1.1)",
        labelEn = "Cloudflare (1.1.1.1)",
        endpointUrl = "https://cloudflare-dns.com/dns-query",
        bootstrapIps = listOf("1.1.1.1", "1.0.0.1"),
    ),
    GOOGLE(
        wireKey = "google",
        labelAr = "Google (8.8.8.8)",
        labelEn = "Google (8.8.8.8)",
        endpointUrl = "https://dns.google/dns-query",
        bootstrapIps = listOf("8.8.8.8", "8.8.4.4"),
    ),
    ADGUARD(
        wireKey = "adguard",
        labelAr = "AdGuard DNS",
        labelEn = "AdGuard DNS",
        endpointUrl = "https://dns.adguard-dns.com/dns-query",
        bootstrapIps = listOf("94.140.14.14", "94.140.15.15"),
    ),
    ;

    /**
     * The strings are IP literals, so getByName only parses them without a DNS lookup. Any that
     * fail to parse are dropped.
     */
    fun bootstrapInetAddresses(): List<InetAddress> =
        bootstrapIps.mapNotNull { ip -> runCatching { InetAddress.getByName(ip) }.getOrNull() }

    companion object {
        /**
         * Matching trims the input and ignores case, so " Google " gives GOOGLE. Null, blank or
         * unknown keys give SYSTEM.
         */
        fun fromWireKey(raw: String?): DohPreset =
            entries.firstOrNull { it.wireKey.equals(raw?.trim(), ignoreCase = true) } ?: SYSTEM
    }
}
