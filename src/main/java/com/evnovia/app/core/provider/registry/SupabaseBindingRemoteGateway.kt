/*
 * Connects the binding registry to a Supabase backend. It reads rows from the
 * media_source_bindings table and writes through two server-side RPCs. Each method gets the client
 * from the injected provider and falls back to an empty list, false or a default outcome when the
 * client is null. Both mutations check the session before fetching the client. Their RPC calls
 * turn ordinary errors into that default result while still rethrowing coroutine cancellation.
 */
package com.evnovia.app.core.provider.registry

import com.evnovia.app.core.merge.BindingMatchMethod
import com.evnovia.app.core.supabase.SeemaSupabaseProvider
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Live Supabase implementation of [BindingRemoteGateway].
 *
 * Auth gate: mutations are skipped unless a session exists; reads only need a client.
 */
@Singleton
class SupabaseBindingRemoteGateway @Inject constructor(
    private val supabaseProvider: SeemaSupabaseProvider,
) : BindingRemoteGateway {

    /**
     * runCatching turns any exception thrown while reading the session into false, so callers
     * treat an unusable auth state the same as having no session.
     */
    override fun isAuthenticated(): Boolean = runCatching {
        supabaseProvider.client?.auth?.currentSessionOrNull() != null
    }.getOrDefault(false)

    override suspend fun fetchActiveBindings(canonicalId: String): List<MediaSourceBindingRecord> {
        val client = supabaseProvider.client ?: return emptyList()
        // The current time is captured once, so every row in the batch is judged against the same
        // instant.
        val nowMillis = System.currentTimeMillis()
        return client.postgrest.from("media_source_bindings")
            .select { filter { eq("canonical_id", canonicalId) } }
            .decodeList<MediaSourceBindingRowDto>()
            .filter { !BindingCacheRepository.isTimestampExpired(it.expiresAt, nowMillis) }
            .map { row ->
                MediaSourceBindingRecord(
                    canonicalId = row.canonicalId,
                    sourceId = row.sourceId,
                    externalUrl = row.externalUrl,
                    externalId = row.externalId,
                    confidenceScore = row.confidenceScore,
                    matchMethod = BindingMatchMethod.fromWire(row.matchMethod),
                    failCount = row.failCount,
                    expiresAt = row.expiresAt,
                )
            }
    }

    override suspend fun upsertBinding(
        canonicalId: String,
        sourceId: String,
        externalUrl: String,
        externalId: String?,
        confidenceScore: Double,
        matchMethod: BindingMatchMethod,
        ttlDays: Int,
    ): Boolean {
        if (!isAuthenticated()) return false
        // Low-confidence matches are never persisted remotely.
        if (confidenceScore < 0.86) return false
        val client = supabaseProvider.client ?: return false
        // Rethrowing CancellationException keeps structured cancellation working, and any other
        // failure yields false. The fetch method has no such wrapper, so its errors reach the
        // caller.
        return runCatching {
            client.postgrest.rpc(
                "upsert_media_source_binding",
                buildJsonObject {
                    put("p_canonical_id", canonicalId)
                    put("p_source_id", sourceId)
                    put("p_external_url", externalUrl)
                    // When externalId is null, p_external_id is left out entirely rather than sent
                    // as a JSON null.
                    if (externalId != null) {
                        put("p_external_id", externalId)
                    }
                    put("p_confidence_score", confidenceScore)
                    put("p_match_method", matchMethod.wireValue)
                    // The TTL is clamped into 1..30 days, so 0 becomes 1 and 90 becomes 30.
                    put("p_ttl_days", ttlDays.coerceIn(1, 30))
                },
            )
            // True means only that the RPC call completed without throwing, because its response
            // body is never inspected.
            true
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(false)
    }

    override suspend fun reportBindingFailure(
        canonicalId: String,
        sourceId: String,
    ): BindingFailureOutcome {
        // With no session or no client, this returns the same default outcome as a failed RPC, so
        // callers cannot tell these cases apart.
        if (!isAuthenticated()) return BindingFailureOutcome()
        val client = supabaseProvider.client ?: return BindingFailureOutcome()
        return runCatching {
            val dto = client.postgrest.rpc(
                "report_binding_failure",
                buildJsonObject {
                    put("p_canonical_id", canonicalId)
                    put("p_source_id", sourceId)
                },
            ).decodeAs<ReportBindingFailureDto>()
            BindingFailureOutcome(
                found = dto.found,
                failCount = dto.failCount,
                expired = dto.expired,
                isProtected = dto.isProtected,
                debounced = dto.debounced,
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrDefault(BindingFailureOutcome())
    }
}
