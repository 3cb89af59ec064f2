/*
 * Implements GuestSyncRemoteGateway by calling Postgres functions through Supabase PostgREST RPC,
 * building JSON parameter objects from Kotlin arguments and decoding JSON responses into DTOs.
 * Each call first reads the provider's client. When it is absent, ensureDefaultProfile and
 * mergeGuestState throw, the snapshot pull returns null, and the two write-only calls return
 * without doing anything. Lists are encoded with the shared seemaJson instance before being placed
 * into the parameter object.
 */
package com.evnovia.app.core.auth

import com.evnovia.app.core.bootstrap.seemaJson
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Singleton
class SupabaseGuestSyncRemoteGateway @Inject constructor(
    private val supabaseProvider: SeemaSupabaseProvider,
) : GuestSyncRemoteGateway {
    /**
     * Serializers are built once per instance and reused by every merge and sync call to turn
     * lists into JSON arrays.
     */
    private val historyListSerializer = ListSerializer(GuestHistoryItemDto.serializer())
    private val libraryListSerializer = ListSerializer(GuestLibraryItemDto.serializer())
    private val stringListSerializer = ListSerializer(String.serializer())

    override fun isConfigured(): Boolean = supabaseProvider.isConfigured

    override suspend fun ensureDefaultProfile(): UserProfileDto {
        // error throws IllegalStateException, so callers are expected to check isConfigured before
        // calling this.
        val client = supabaseProvider.client ?: error("Supabase is not configured.")
        return client
            .postgrest
            .rpc("ensure_default_profile")
            .decodeAs()
    }

    override suspend fun pullAccountSnapshot(profileId: String?): CloudAccountSnapshotDto? {
        val client = supabaseProvider.client ?: return null
        // With a null profileId the function is called with no parameters at all, rather than with
        // a null p_profile_id.
        return if (profileId != null) {
            client.postgrest.rpc(
                function = "pull_account_sync_snapshot",
                parameters = buildJsonObject {
                    put("p_profile_id", profileId)
                },
            ).decodeAs()
        } else {
            client.postgrest.rpc("pull_account_sync_snapshot")
                .decodeAs<CloudAccountSnapshotDto>()
        }
    }

    override suspend fun mergeGuestState(
        profileId: String?,
        history: List<GuestHistoryItemDto>,
        library: List<GuestLibraryItemDto>,
    ): MergeGuestStateResultDto {
        val client = supabaseProvider.client ?: error("Supabase is not configured.")
        val historyPayload = seemaJson.encodeToJsonElement(historyListSerializer, history)
        val libraryPayload = seemaJson.encodeToJsonElement(libraryListSerializer, library)
        return client.postgrest.rpc(
            function = "merge_guest_state",
            parameters = buildJsonObject {
                // Unlike the snapshot pull, a null profileId is still sent here; kotlinx put
                // writes it as a JSON null value.
                put("p_profile_id", profileId)
                put("p_history", historyPayload)
                put("p_library", libraryPayload)
            },
        ).decodeAs()
    }

    override suspend fun syncSearchAndPreferences(
        searchQueries: List<String>?,
        preferredQuality: String?,
        preferredLanguage: String?,
    ) {
        val client = supabaseProvider.client ?: return
        client.postgrest.rpc(
            function = "sync_account_search_and_prefs",
            parameters = buildJsonObject {
                // A null list omits the key entirely, while an empty list is sent as an empty
                // array. Null or blank preferences are left out too, so only fields with values
                // are sent.
                searchQueries?.let {
                    put("p_search_queries", seemaJson.encodeToJsonElement(stringListSerializer, it))
                }
                if (!preferredQuality.isNullOrBlank()) {
                    put("p_preferred_quality", preferredQuality)
                }
                if (!preferredLanguage.isNullOrBlank()) {
                    put("p_preferred_language", preferredLanguage)
                }
            },
        )
    }

    override suspend fun deleteWatchProgressItem(
        profileId: String,
        canonicalId: String,
        seasonNumber: Int,
        episodeNumber: Int,
    ) {
        // When no client is configured the delete is dropped without any error reaching the
        // caller.
        val client = supabaseProvider.client ?: return
        client.postgrest.rpc(
            function = "delete_watch_progress_item",
            parameters = buildJsonObject {
                put("p_profile_id", profileId)
                put("p_canonical_id", canonicalId)
                put("p_season_number", seasonNumber)
                put("p_episode_number", episodeNumber)
            },
        )
    }
}
