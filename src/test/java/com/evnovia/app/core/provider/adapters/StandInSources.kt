package com.evnovia.app.core.provider.adapters

import com.evnovia.app.core.bootstrap.PublicManagedSourceDto
import com.evnovia.app.core.bootstrap.SeemaBootstrapConfig
import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.provider.net.DohPreset
import com.evnovia.app.core.provider.net.ProviderDnsResolver
import com.evnovia.app.core.provider.net.ProviderHttpClient
import com.evnovia.app.core.provider.net.ProviderUrlPolicy
import com.evnovia.app.stubs.SourcesStandIn
import com.evnovia.app.stubs.StandInServer
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** The bootstrap sources of the Supabase stand-in's data, and a provider client that reaches the sources stand-in. */
object StandInSources {
    fun source(id: String): PublicManagedSourceDto {
        val root = seemaJson.parseToJsonElement(StandInServer.dataFile("supabase.json").readText()).jsonObject
        val config = root["tables"]!!.jsonObject["bootstrap_configs"]!!.jsonArray[0].jsonObject["config"]!!
        return seemaJson.decodeFromJsonElement(SeemaBootstrapConfig.serializer(), config).sources.first { it.id == id }
    }

    // Loopback is allowed as with the build setting PROVIDER_ALLOW_LOOPBACK on; *.stand-in.test resolves to loopback.
    fun httpClient(): ProviderHttpClient {
        val policy = ProviderUrlPolicy(allowLoopbackForTesting = true)
        return ProviderHttpClient(policy, ProviderDnsResolver(policy, DohPreset.SYSTEM, SourcesStandIn.dns))
    }
}
