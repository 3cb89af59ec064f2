/*
 * Fetches the bootstrap configuration by calling a Postgres function through the Supabase client
 * with the package name and platform, then decodes the JSON reply into SeemaBootstrapConfig.
 */
package com.evnovia.app.core.bootstrap

import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SupabaseBootstrapRemoteDataSource @Inject constructor(
    private val supabaseProvider: SeemaSupabaseProvider
) : BootstrapRemoteDataSource {

    override fun isConfigured(): Boolean = supabaseProvider.isConfigured

    override suspend fun fetchBootstrapConfig(packageName: String, platform: String): SeemaBootstrapConfig {
        // Throws IllegalStateException when the provider has no client, so callers should check
        // isConfigured first.
        val client = checkNotNull(supabaseProvider.client) { "Supabase client is not configured." }
        val response = client.postgrest.rpc(
            function = "get_seema_bootstrap_config",
            parameters = buildJsonObject {
                // These keys must match the function's parameter names.
                put("p_package_name", packageName)
                put("p_platform", platform)
            }
        )
        return response.decodeAs<SeemaBootstrapConfig>()
    }
}
