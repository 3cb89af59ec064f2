// Stand-in for the CloudStream 3 extension API's links (package com.elvarex.cloudstream3.utils: ExtractorLink,
// its types and qualities, the shared extractor registry), which no registry serves. Only the members that
// the app (core/cs3) and its plugins call.
package com.elvarex.cloudstream3.utils

enum class ExtractorLinkType { VIDEO, M3U8, DASH, MAGNET, TORRENT }

/** Link qualities by their [value] (a vertical resolution); [Unknown] when a plugin can't tell. */
enum class Qualities(val value: Int) { Unknown(-1) }

data class ExtractorLink(
    val source: String,
    val name: String,
    val url: String,
    val referer: String = "",
    val quality: Int = Qualities.Unknown.value,
    val type: ExtractorLinkType = ExtractorLinkType.VIDEO,
    val headers: Map<String, String> = emptyMap(),
)

/** A link extractor; [sourcePlugin] is the path of the plugin file that registered it. */
open class ExtractorApi {
    var sourcePlugin: String? = null
}

/** The extractors that loaded plugins registered. */
val extractorApis: MutableList<ExtractorApi> = ArrayList()
