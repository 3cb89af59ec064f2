// Stand-in for the CloudStream 3 extension API (package com.elvarex.cloudstream3), which no registry
// serves: the provider base class MainAPI, its main-page and search types, the shared provider registry
// (APIHolder) and the JSON mapper. Only the members that the app (core/cs3) and its plugins call.
package com.elvarex.cloudstream3

import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrl

/** A provider that a plugin registers. Calls a provider does not implement throw [NotImplementedError]. */
abstract class MainAPI {
    open val name: String = ""
    open val lang: String = ""
    open var mainUrl: String = ""

    /** The path of the plugin file that registered this provider. */
    var sourcePlugin: String? = null
    open val supportedTypes: Set<TvType> = emptySet()
    open val mainPage: List<MainPageData> = emptyList()
    open val hasMainPage: Boolean = false
    open val sequentialMainPage: Boolean = false
    open val sequentialMainPageDelay: Long = 0L
    open val hasQuickSearch: Boolean = false

    open fun init() {}

    open suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? = throw NotImplementedError()

    open suspend fun search(query: String, page: Int): SearchResponseList? = throw NotImplementedError()

    open suspend fun quickSearch(query: String): List<SearchResponse>? = throw NotImplementedError()

    open suspend fun load(url: String): LoadResponse? = throw NotImplementedError()

    open suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (com.elvarex.cloudstream3.utils.ExtractorLink) -> Unit,
    ): Boolean = throw NotImplementedError()
}

/** [url] made absolute against [MainAPI.mainUrl]; null for a blank one or one that can't be resolved. */
fun MainAPI.fixUrlNull(url: String?): String? {
    if (url.isNullOrBlank()) return null
    return mainUrl.trim().toHttpUrl().resolve(url.trim())?.toString()
}

/** The providers that loaded plugins registered. */
object APIHolder {
    val allProviders: MutableList<MainAPI> = ArrayList()

    /** Drops [api] from the registry: here a plugin's mapping is its providers' entries in [allProviders]. */
    fun removePluginMapping(api: MainAPI) {
        synchronized(allProviders) { allProviders.removeAll { it === api } }
    }
}

/** Reads a JSON stream into one of this API's serializable types (a plugin manifest), ignoring unknown fields. */
class JsonMapper {
    private val json = Json { ignoreUnknownKeys = true }

    @Suppress("UNCHECKED_CAST")
    fun <T> readValue(stream: InputStream, type: Class<T>): T? =
        json.decodeFromString(serializer(type), stream.readBytes().toString(Charsets.UTF_8)) as T?
}

val mapper = JsonMapper()

data class MainPageData(val name: String, val data: String, val horizontalImages: Boolean = false)

data class MainPageRequest(val name: String, val data: String, val horizontalImages: Boolean)

data class HomePageList(val name: String, val list: List<SearchResponse>, val isHorizontalImages: Boolean = false)

data class HomePageResponse(val items: List<HomePageList>, val hasNext: Boolean = false)

data class SearchResponseList(val items: List<SearchResponse>, val hasNext: Boolean = false)

data class SubtitleFile(val lang: String, val url: String)

enum class TvType { Movie, AnimeMovie, Documentary, Torrent, TvSeries, AsianDrama, Cartoon, Anime, OVA, Live }

enum class DubStatus { Dubbed, Subbed, None }

/** A rating of [value] out of [outOf]. */
class Score(private val value: Double, private val outOf: Int) {
    fun toDouble(max: Int): Double = value / outOf * max
}
