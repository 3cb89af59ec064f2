package com.evnovia.app.core.bootstrap

import kotlinx.serialization.json.Json

/**
 * The app-wide Json. Server payloads (bootstrap, Supabase RPCs, GitHub releases, provider APIs)
 * carry more keys than the DTOs declare, so unknown keys are skipped.
 */
val seemaJson: Json = Json {
    ignoreUnknownKeys = true
}
