/*
 * Resolves hostnames for OkHttp through system DNS or a cached DNS-over-HTTPS client picked by
 * activePreset, and falls back to system DNS when DoH throws. Every hostname and every returned
 * address passes urlPolicy checks, and results holding both address families come back IPv4 first.
 */
package com.evnovia.app.core.provider.net

import com.evnovia.app.BuildConfig
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * Overrides DNS when the user selects a secure DNS (DoH) preset.
 */
class ProviderDnsResolver(
    private val urlPolicy: ProviderUrlPolicy = ProviderUrlPolicy.PRODUCTION,
    initialPreset: DohPreset = DohPreset.SYSTEM,
    private val systemDns: Dns = Dns.SYSTEM,
) : Dns {

    /**
     * Volatile so that a preset set on another thread reaches the next lookup. lookup reads it
     * once, so a single call uses a single preset.
     */
    @Volatile
    var activePreset: DohPreset = initialPreset

    /**
     * Built only when the first DoH client is needed. It resolves the DoH endpoint through
     * systemDns rather than through this resolver, and it keeps no cookies or cache.
     */
    private val bootstrapClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES)
            .cache(null)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .dns(systemDns)
            .build()
    }

    private val dohClients = ConcurrentHashMap<DohPreset, DnsOverHttps>()

    override fun lookup(hostname: String): List<InetAddress> {
        urlPolicy.validateHostname(hostname)
        val preset = activePreset
        val addresses = if (preset == DohPreset.SYSTEM || preset.endpointUrl == null) {
            systemDns.lookup(hostname)
        } else {
            try {
                getOrCreateDohClient(preset).lookup(hostname)
            } catch (e: Exception) {
                systemDns.lookup(hostname)
            }
        }
        // An empty answer becomes UnknownHostException, the failure type OkHttp's Dns contract
        // expects.
        if (addresses.isEmpty()) throw UnknownHostException("No DNS records returned for $hostname")
        addresses.forEach { address ->
            urlPolicy.validateResolvedAddress(address, hostname)
        }
        val ipv4 = addresses.filterIsInstance<Inet4Address>()
        val ipv6 = addresses.filterIsInstance<Inet6Address>()
        // For example, [v6a, v4a, v6b] becomes [v4a, v6a, v6b], while a list with only one address
        // family is returned unchanged.
        return if (ipv4.isNotEmpty() && ipv6.isNotEmpty()) ipv4 + ipv6 else addresses
    }

    private fun getOrCreateDohClient(preset: DohPreset): DnsOverHttps =
        dohClients.getOrPut(preset) {
            // The build setting DOH_ENDPOINT_URL (empty by default) replaces the preset's endpoint;
            // its host is then found through system DNS, never through the preset's bootstrap IPs.
            val endpointOverride = BuildConfig.DOH_ENDPOINT_URL.ifEmpty { null }
            DnsOverHttps.Builder()
                .client(bootstrapClient)
                .url(
                    (endpointOverride ?: preset.endpointUrl
                        ?: throw IllegalArgumentException("Preset $preset has no DoH URL.")).toHttpUrl(),
                )
                .bootstrapDnsHosts(if (endpointOverride == null) preset.bootstrapInetAddresses() else null)
                .includeIPv6(true)
                .build()
        }
}
