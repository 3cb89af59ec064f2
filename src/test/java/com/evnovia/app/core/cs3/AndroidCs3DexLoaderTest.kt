package com.evnovia.app.core.cs3

import androidx.test.core.app.ApplicationProvider
import com.elvarex.cloudstream3.APIHolder
import com.evnovia.app.stubs.Cs3PluginStandIn
import com.evnovia.app.stubs.StandInPlugin
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidCs3DexLoaderTest {
    private val server = startCs3StandIn()
    private val dir = ApplicationProvider.getApplicationContext<android.content.Context>().filesDir
    private val loader = AndroidCs3DexLoader(ApplicationProvider.getApplicationContext(), Cs3RuntimeHost())

    @After
    fun close() = server.close()

    @Test
    fun loadsThePluginAndTheAdapterServesItsSite() = runBlocking {
        val className = StandInPlugin::class.java.name
        val file = pluginFile(dir, "site.cs3", mapOf("manifest.json" to manifest(className), "classes.dex" to Cs3PluginStandIn.dexEntry(className)))
        val loaded = loader.loadPlugin(file, standInCs3Source())
        assertEquals(1, loaded.registeredApis.size)
        assertTrue(APIHolder.allProviders.contains(loaded.registeredApis[0]))
        val adapter = Cs3MainApiAdapter(standInCs3Source(), loaded.registeredApis[0])
        val home = adapter.getHome(1, null)
        println(home)
        println(adapter.search("harbor", 1))
        val details = adapter.getDetails("https://sources.stand-in.test:54330/cs3/title/s1")
        println(details)
        val movie = adapter.getDetails("https://sources.stand-in.test:54330/cs3/title/m1")
        println(movie)
        println(adapter.getStreams(movie.playableEpisodeRef!!))
        loader.unloadPlugin(loaded)
        assertTrue(APIHolder.allProviders.isEmpty())
    }
}
