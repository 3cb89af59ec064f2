/*
 * Tests ProviderUrlPolicy's checks on URLs and host literals, and ProviderDnsResolver's checks on
 * the addresses a lookup returns. Every refusal is expected as a ProviderSecurityException, which
 * the blocked helper asserts. In the last test a fixed Dns lambda feeds chosen answers to the
 * resolver, so no real lookup runs.
 */
package com.evnovia.app.core.provider.net

import com.evnovia.app.core.provider.model.ProviderSecurityException
import java.net.InetAddress
import okhttp3.Dns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProviderUrlPolicyTest {

    private val policy = ProviderUrlPolicy()

    private fun blocked(block: () -> Unit) = assertThrows(ProviderSecurityException::class.java, block)

    @Test
    fun urlsNeedHttpsAPublicNameAndNoCredentials() {
        // Surrounding whitespace is trimmed before the URL is parsed.
        assertEquals("https://cdn.example.com/a?b=1", policy.validateUrl(" https://cdn.example.com/a?b=1 ").toString())
        // http passes only when allowHttp is set.
        assertEquals("http", policy.validateUrl("http://cdn.example.com/", allowHttp = true).scheme)
        // Refused: non-https schemes, an empty string, user info, a NUL character, a single-label
        // name, localhost and its subdomains, and .internal and .local names.
        listOf(
            "http://cdn.example.com/", "ftp://cdn.example.com/", "file:///etc/passwd", "javascript:alert(1)", "",
            "https://user:pw@cdn.example.com/", "https://cdn.example.com/\u0000x", "https://intranet/",
            "https://localhost/", "https://api.localhost/", "https://metadata.google.internal/", "https://printer.local/",
        ).forEach { url -> blocked { policy.validateUrl(url) } }
    }

    @Test
    fun privateLoopbackAndSpecialRangesAreBlockedInEveryForm() {
        // Private, loopback and special addresses are refused also in decimal-integer,
        // hexadecimal, octal and shortened IPv4 spellings, and in IPv6 forms that embed an IPv4
        // address.
        listOf(
            "127.0.0.1", "2130706433", "0x7f.0.0.1", "0177.0.0.1", "127.1", "10.1.2.3", "172.16.0.9", "192.168.1.1",
            "100.64.0.1", "169.254.169.254", "0.0.0.0", "224.0.0.1", "198.18.0.1", "[::1]", "[::]", "[fd00::1]",
            "[fe80::1]", "[ff02::1]", "[::ffff:10.0.0.1]", "[2002:0a00:0001::]", "[64:ff9b::a00:1]", "[2001:0:4136::1]",
        ).forEach { host -> blocked { policy.validateHostname(host) } }
        // A public literal passes, and validateHostname simply returns.
        policy.validateHostname("93.184.216.34")
        policy.validateHostname("[2606:4700::1111]")

        // The setting that allows loopback allows loopback only.
        val loopback = ProviderUrlPolicy(allowLoopbackForTesting = true)
        loopback.validateHostname("localhost")
        loopback.validateHostname("127.0.0.1")
        loopback.validateHostname("[::1]")
        // Private and link-local addresses stay blocked under the loopback setting.
        listOf("10.1.2.3", "192.168.1.1", "169.254.169.254").forEach { host -> blocked { loopback.validateHostname(host) } }
    }

    @Test
    fun resolvedAddressesPassThePolicyAndIpv4ComesFirst() {
        val answers = mapOf(
            "rebind.example.com" to listOf("93.184.216.34", "10.0.0.5"),
            "dual.example.com" to listOf("2606:4700::1111", "93.184.216.34"),
        )
        // getValue throws a non-security exception for hosts missing from the map. So the expected
        // refusal of localhost shows it is refused before this lookup is called.
        val systemDns = Dns { host -> answers.getValue(host).map { InetAddress.getByName(it) } }
        val resolver = ProviderDnsResolver(policy, DohPreset.SYSTEM, systemDns)
        // One private answer among public ones rejects the whole lookup.
        blocked { resolver.lookup("rebind.example.com") }
        blocked { resolver.lookup("localhost") }
        // The IPv4 answer is moved ahead of the IPv6 one, which prints in Java's uncompressed
        // form.
        assertEquals(listOf("93.184.216.34", "2606:4700:0:0:0:0:0:1111"), resolver.lookup("dual.example.com").map { it.hostAddress })
    }
}
