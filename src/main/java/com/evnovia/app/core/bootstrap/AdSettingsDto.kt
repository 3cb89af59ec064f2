/*
 * Describes ad and pre-roll settings as a kotlinx serializable value whose snake_case JSON keys
 * map to camelCase properties; every property has a default, so keys missing from the JSON fall
 * back to those values.
 */
package com.evnovia.app.core.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AdSettingsDto(
    val id: Int = 1,
    @SerialName("ads_enabled") val adsEnabled: Boolean = true,
    @SerialName("pre_roll_enabled") val preRollEnabled: Boolean = true,
    @SerialName("pre_roll_every_n_episodes") val preRollEveryNEpisodes: Int = 1,
    @SerialName("pre_roll_cooldown_minutes") val preRollCooldownMinutes: Int = 10,
    @SerialName("skip_after_seconds") val skipAfterSeconds: Int = 5,
    @SerialName("provider_priority") val providerPriority: List<String> = listOf(
        "direct_sponsor",
        "admob",
        "applovin",
    ),
    @SerialName("network_config") val networkConfig: JsonObject = JsonObject(emptyMap()),
    val revision: Int = 1,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    companion object {
        /**
         * Built only from constructor defaults: ads and pre-roll on, one pre-roll every episode, a
         * 10-minute cooldown, skip allowed after 5 seconds.
         */
        val DEFAULT = AdSettingsDto()
    }
}
