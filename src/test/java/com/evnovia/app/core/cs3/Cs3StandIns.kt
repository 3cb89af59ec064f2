package com.evnovia.app.core.cs3

import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.bootstrap.SeemaBootstrapConfig
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.stubs.Cs3PluginStandIn
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.StandInServer
import java.io.File
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** The cs3_plugin source of the Supabase stand-in's bootstrap config. */
fun standInCs3Source(): PublicManagedSourceDto {
    val data = seemaJson.parseToJsonElement(StandInServer.dataFile("supabase.json").readText()).jsonObject
    val config = data["tables"]!!.jsonObject["bootstrap_configs"]!!.jsonArray[0].jsonObject["config"]!!
    return seemaJson.decodeFromJsonElement(SeemaBootstrapConfig.serializer(), config).sources.first { it.adapterType == "cs3_plugin" }
}

/** The source stand-in server with the CS3 plugin routes, on the port the source's URL names. */
fun startCs3StandIn(): SourcesStandIn = SourcesStandIn.start()

/** A read-only .cs3 file of [entries] in [dir]. */
fun pluginFile(dir: File, name: String, entries: Map<String, ByteArray>): File =
    File(dir, name).apply {
        writeBytes(Cs3PluginStandIn.pluginArchive(entries))
        setReadOnly()
    }

fun manifest(className: String, version: Int = 1): ByteArray =
    """{"pluginClassName":"$className","requiresResources":false,"version":$version}""".toByteArray()
