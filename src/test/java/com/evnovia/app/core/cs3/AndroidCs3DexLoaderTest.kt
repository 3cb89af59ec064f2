/*
 * Tests AndroidCs3DexLoader against .cs3 archives built by pluginFile, each holding a
 * manifest.json that names the plugin class and a classes.dex entry. A successful loadPlugin adds
 * the plugin's APIs to the process-wide APIHolder.allProviders list, and unloadPlugin takes them
 * out again. Refused archives and failing plugins must leave that list as they found it, except
 * after a NoClassDefFoundError, where the providers registered before the error are kept. Because
 * the list is shared across tests, clear empties it under its own lock after each one.
 */
package com.evnovia.app.core.cs3

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elvarex.cloudstream3.APIHolder
import com.elvarex.cloudstream3.plugins.BasePlugin
import com.evnovia.app.stubs.Cs3PluginStandIn
import com.evnovia.app.stubs.StandInPlugin
import com.evnovia.app.stubs.StandInSiteApi
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Registers its provider, then fails on a class it can't link: the loader keeps the provider. */
class PartialPlugin : BasePlugin() {
    override fun load() {
        // filename comes from BasePlugin, so the registered provider records the path of the
        // archive it was loaded from.
        APIHolder.allProviders += StandInSiteApi().also { it.sourcePlugin = filename }
        throw NoClassDefFoundError("com/example/Missing")
    }
}

/** Registers its provider, then fails: the loader rolls the registration back. */
class FailingPlugin : BasePlugin() {
    override fun load() {
        APIHolder.allProviders += StandInSiteApi().also { it.sourcePlugin = filename }
        throw IllegalStateException("plugin failed")
    }
}

/**
 * Does not extend BasePlugin, so naming it in a manifest must make the loader refuse the archive.
 */
class NotAPlugin

@RunWith(RobolectricTestRunner::class)
class AndroidCs3DexLoaderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val loader = AndroidCs3DexLoader(context, Cs3RuntimeHost())
    private val source = standInCs3Source()
    /**
     * Every archive in this class shares one dex entry, so only the manifest's class name decides
     * which class gets instantiated.
     */
    private val dex = Cs3PluginStandIn.dexEntry("plugin")

    /**
     * Version 4 differs from manifest's default of 1, so the loaded version can only have come
     * from this manifest.
     */
    private fun plugin(name: String, className: String) =
        pluginFile(context.filesDir, name, mapOf("manifest.json" to manifest(className, version = 4), "classes.dex" to dex))

    @After
    fun clear() = synchronized(APIHolder.allProviders) { APIHolder.allProviders.clear() }

    @Test
    fun loadsThePluginNamedByItsManifestAndUnloadsIt() {
        val file = plugin("site.cs3", StandInPlugin::class.java.name)
        val loaded = loader.loadPlugin(file, source)
        val api = loaded.registeredApis.single()
        // The registered API and the plugin instance both carry the archive's absolute path.
        assertEquals(listOf(file.absolutePath, file.absolutePath), listOf(api.sourcePlugin, loaded.pluginInstance?.filename))
        assertEquals(4, loaded.version)
        assertTrue(api in APIHolder.allProviders)
        loader.unloadPlugin(loaded)
        assertFalse(api in APIHolder.allProviders)
    }

    @Test
    fun refusesWritableFilesAndBadArchives() {
        // The archive must be read-only, also for root (for whom File.canWrite() is always true).
        val writable = plugin("rw.cs3", StandInPlugin::class.java.name).apply { setWritable(true) }
        assertThrows(SecurityException::class.java) { loader.loadPlugin(writable, source) }
        val manifest = manifest(StandInPlugin::class.java.name)
        // The bad archives, in order, have no classes.dex, an empty classes.dex, no manifest, and
        // a manifest without pluginClassName, and each must fail with IOException.
        listOf(
            mapOf("manifest.json" to manifest),
            mapOf("manifest.json" to manifest, "classes.dex" to ByteArray(0)),
            mapOf("classes.dex" to dex),
            mapOf("manifest.json" to """{"version":1}""".toByteArray(), "classes.dex" to dex),
        ).forEachIndexed { i, entries ->
            assertThrows(IOException::class.java) { loader.loadPlugin(pluginFile(context.filesDir, "bad$i.cs3", entries), source) }
        }
        assertThrows(IllegalStateException::class.java) { loader.loadPlugin(plugin("np.cs3", NotAPlugin::class.java.name), source) }
        // None of the refused loads left a provider registered.
        assertTrue(APIHolder.allProviders.isEmpty())
    }

    @Test
    fun partialLoadKeepsProvidersOtherFailuresRollBackAndTheDomainOverrideApplies() {
        // The override comes with surrounding spaces and a trailing slash, and the loaded API's
        // mainUrl ends up with neither.
        val mirror = source.copy(customDomainOverride = " https://mirror.stand-in.test/ ")
        val partial = loader.loadPlugin(plugin("partial.cs3", PartialPlugin::class.java.name), mirror)
        assertEquals("https://mirror.stand-in.test", partial.registeredApis.single().mainUrl)
        val failing = plugin("failing.cs3", FailingPlugin::class.java.name)
        assertThrows(IllegalStateException::class.java) { loader.loadPlugin(failing, source) }
        // Only the partial plugin's provider remains, so FailingPlugin's registration was rolled
        // back.
        assertEquals(partial.registeredApis, APIHolder.allProviders)
    }
}
