/*
 * Builds one Supabase client from the build-time URL and anon key, or none when that configuration
 * fails validation. isConfigured is evaluated once at construction, and the client getter returns
 * null instead of building, so callers must handle a null client.
 */
package com.evnovia.app.core.supabase

import com.evnovia.app.BuildConfig
import com.evnovia.app.core.bootstrap.seemaJson
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.serializer.KotlinXSerializer
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SeemaSupabaseProvider @Inject constructor() {

    val isConfigured: Boolean = isValidSupabaseConfig(url = BuildConfig.SUPABASE_URL, anonKey = BuildConfig.SUPABASE_ANON_KEY)

    val client: SupabaseClient? by lazy {
        // lazy caches this null as well, so every later read stays null without retrying.
        if (!isConfigured) return@lazy null

        createSupabaseClient(
            supabaseUrl = BuildConfig.SUPABASE_URL.trim(),
            supabaseKey = BuildConfig.SUPABASE_ANON_KEY.trim(),
        ) {
            // Payloads are decoded with seemaJson instead of the library's default serializer.
            defaultSerializer = KotlinXSerializer(seemaJson)
            install(Postgrest)
            // Auth callbacks arrive on the custom scheme seema with host auth-callback.
            install(Auth) {
                scheme = "seema"
                host = "auth-callback"
            }
            install(Realtime)
        }
    }

    companion object {
        fun isValidSupabaseConfig(
            url: String,
            anonKey: String,
        ): Boolean {
            // Both values are trimmed first. The URL must use HTTPS and the key must be at least
            // 20 characters, so a 19-character key returns false.
            val normalizedUrl = url.trim()
            val normalizedKey = anonKey.trim()
            if (normalizedUrl.isEmpty() || normalizedKey.isEmpty()) return false
            if (!normalizedUrl.startsWith("https://", ignoreCase = true)) return false
            if (normalizedUrl.contains("unconfigured", ignoreCase = true)) return false
            if (normalizedUrl.contains("YOUR_SUPABASE", ignoreCase = true)) return false
            if (normalizedKey.equals("unconfigured", ignoreCase = true)) return false
            if (normalizedKey.contains("YOUR_SUPABASE", ignoreCase = true)) return false
            return normalizedKey.length >= 20
        }
    }
}
