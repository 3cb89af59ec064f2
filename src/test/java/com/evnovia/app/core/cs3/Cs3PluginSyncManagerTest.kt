/*
 * Tests Cs3PluginSyncManager from download to load. syncFromBootstrapSources fetches each source's
 * cs3DownloadUrl, looking up the host through the DohStandIn resolver, stores the file read-only
 * under the plugins directory, and loads it with AndroidCs3DexLoader. It returns a state with
 * loaded source ids, plugin counts, error messages per source and a syncRevision, and it also
 * records the errors in SafeModeManager. Comparing repeated syncs shows when a plugin is kept,
 * only moved to a new domain, reloaded or unloaded. The server, the DoH responder and
 * APIHolder.allProviders are reset after each test.
 */
package com.evnovia.app.core.cs3

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elvarex.cloudstream3.APIHolder
import com.evnovia.app.core.provider.net.DataStoreSafeModeStorage
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.core.provider.net.SafeModeManager
import com.evnovia.app.stubs.Cs3PluginStandIn
import com.evnovia.app.stubs.DohStandIn
import com.evnovia.app.stubs.StandInResponse
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Cs3PluginSyncManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Started as the instance is built, so each test has its own running server.
     */
    private val server = startCs3StandIn()
    /**
     * Answers A queries for the sources host with the loopback address, which sends downloads to
     * the local server.
     */
    private val doh = DohStandIn(mapOf("sources.stand-in.test" to listOf("127.0.0.1")))
    private val policy = ProviderUrlPolicy.PRODUCTION
    private val safeMode = SafeModeManager(DataStoreSafeModeStorage(context))
    private val host = Cs3RuntimeHost()
    private val pluginsDir = File(context.filesDir, Cs3PluginSyncManager.CS3_PLUGINS_DIR_NAME)
    private val manager = Cs3PluginSyncManager(
        context, host, AndroidCs3DexLoader(context, host), safeMode, policy, ProviderDnsResolver(policy, DohPreset.CLOUDFLARE),
    )
    private val source = standInCs3Source()

    @After
    fun close() {
        server.close()
        doh.close()
        synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }
    }

    @Test
    fun syncDownloadsChecksAndLoadsThePluginOfTheBootstrapSource() = runBlocking {
        val state = manager.syncFromBootstrapSources(listOf(source))
        assertEquals(setOf("src-cs3"), state.loadedSourceIds)
        assertEquals(1 to 1, state.totalPlugins to state.completedPlugins)
        val loaded = manager.getLoadedPlugin("src-cs3")!!
        val file = File(loaded.filePath)
        // The stored name is the class name, the version 1, and eight hex digits.
        assertTrue(file.name, file.name.matches(Regex("StandInPlugin_1_[0-9a-f]{8}\\.cs3")))
        // No owner, group or other WRITE permission remains on the stored file.
        assertTrue(Files.getPosixFilePermissions(file.toPath()).none { it.name.endsWith("WRITE") })
        assertEquals("Stand-in Site", loaded.registeredApis.single().name)
        // The download's host was looked up through DoH as an A query.
        assertTrue(doh.questions.toString(), "sources.stand-in.test A" in doh.questions)
    }

    @Test
    fun downloadsFollowUpToFiveRedirectsAndRefuseOversizedOrBadFiles() = runBlocking {
        // /hop/n redirects to /hop/(n-1), and /hop/0 to the plugin, so /hop/4 takes five redirects
        // to reach the file and /hop/5 takes six.
        server.route("/hop/") { request ->
            val n = request.path.removePrefix("/hop/").toInt()
            val next = if (n == 0) "/plugins/StandInPlugin.cs3" else "/hop/${n - 1}"
            StandInResponse(302, ByteArray(0), headers = mapOf("Location" to next))
        }
        // 31 shl 20 bytes is 31 MiB, over the 30 MiB limit that the error message names.
        server.route("/big.cs3") { StandInResponse(200, ByteArray(31 shl 20), "application/octet-stream") }
        // A well-formed archive whose only entry is the manifest.
        server.route("/nodex.cs3") {
            StandInResponse(200, Cs3PluginStandIn.pluginArchive(mapOf("manifest.json" to manifest("x"))), "application/octet-stream")
        }
        val base = "https://sources.stand-in.test:54330"
        val urls = mapOf(
            "five-hops" to "$base/hop/4", "six-hops" to "$base/hop/5", "big" to "$base/big.cs3",
            "no-dex" to "$base/nodex.cs3", "missing" to "$base/plugins/Missing.cs3", "plain-http" to "http://sources.stand-in.test:54330/x.cs3",
        )
        // Each URL becomes its own source, with a matching id and internal name, so the results
        // can be read per source.
        val state = manager.syncFromBootstrapSources(urls.map { (id, url) -> source.copy(id = id, internalName = id, cs3DownloadUrl = url) })
        assertEquals(setOf("five-hops"), state.loadedSourceIds)
        val errors = state.errorsBySourceId
        assertEquals(setOf("six-hops", "big", "no-dex", "missing", "plain-http"), errors.keys)
        assertTrue(errors["six-hops"]!!, "redirect" in errors["six-hops"]!!)
        assertTrue(errors["big"]!!, "30 MiB" in errors["big"]!!)
        assertTrue(errors["no-dex"]!!, "classes.dex" in errors["no-dex"]!!)
        assertTrue(errors["missing"]!!, "HTTP 404" in errors["missing"]!!)
        // Safe mode records an error for exactly the sources that failed.
        assertEquals(errors.keys, safeMode.state.value.cs3ErrorsBySourceId.keys)
        // The plugins directory holds only the one file that loaded; failed downloads leave
        // nothing behind.
        assertEquals(listOf(manager.getLoadedPlugin("five-hops")!!.filePath), pluginsDir.list()!!.map { File(pluginsDir, it).path })
    }

    @Test
    fun resyncKeepsUnchangedPluginsMovesDomainsReloadsNewVersionsAndUnloadsRemovedOnes() = runBlocking {
        val first = manager.syncFromBootstrapSources(listOf(source))
        val loaded = manager.getLoadedPlugin("src-cs3")!!
        val api = loaded.registeredApis.single()
        val again = manager.syncFromBootstrapSources(listOf(source))
        // An unchanged source keeps the very same loaded plugin object, and the revision stays as
        // it was.
        assertSame(loaded, manager.getLoadedPlugin("src-cs3"))
        assertEquals(first.syncRevision, again.syncRevision)

        val moved = manager.syncFromBootstrapSources(listOf(source.copy(customDomainOverride = "https://mirror.stand-in.test/")))
        // The override is applied in place to the already registered API, without its trailing
        // slash, and bumps the revision by one.
        assertEquals("https://mirror.stand-in.test", api.mainUrl)
        assertEquals(first.syncRevision + 1, moved.syncRevision)
        manager.syncFromBootstrapSources(listOf(source))
        // Dropping the override returns the API to the source's own URL.
        assertEquals("https://sources.stand-in.test:54330", api.mainUrl)

        // A new version reloads: the API is a new object, the old file is deleted, and only the
        // new API stays registered.
        manager.syncFromBootstrapSources(listOf(source.copy(version = 2)))
        val reloaded = manager.getLoadedPlugin("src-cs3")!!
        assertNotSame(api, reloaded.registeredApis.single())
        assertFalse(File(loaded.filePath).exists())
        assertEquals(listOf(reloaded.registeredApis.single()), APIHolder.allProviders)

        // An empty source list unloads every plugin, leaves no providers and deletes the last
        // file.
        val removed = manager.syncFromBootstrapSources(emptyList())
        assertTrue(removed.loadedSourceIds.isEmpty() && APIHolder.allProviders.isEmpty())
        assertFalse(File(reloaded.filePath).exists())
    }
}
