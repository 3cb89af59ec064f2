// Stand-in for the CloudStream 3 extension API's detail pages (LoadResponse and its kinds, Episode),
// which no registry serves. Only the members that the app (core/cs3) and its plugins call.
package com.elvarex.cloudstream3

/**
 * Holds a title's detail page as plain data: LoadResponse carries the mutable fields every kind
 * shares, each subclass adds its episodes or link data, and EpisodeResponse marks the kinds that
 * carry a nextAiring; the companion extensions look ids up in syncData by key.
 */
data class Actor(val name: String)

data class ActorData(val actor: Actor)

data class TrailerData(val extractorUrl: String)

data class SeasonData(val season: Int, val name: String? = null)

data class NextAiring(val episode: Int, val unixTime: Long)

/** [runTime] in seconds, [date] in epoch milliseconds. */
data class Episode(
    val data: String,
    val name: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val posterUrl: String? = null,
    val description: String? = null,
    val date: Long? = null,
    val runTime: Int? = null,
)

interface EpisodeResponse {
    val nextAiring: NextAiring?
}

abstract class LoadResponse(val name: String, val url: String, val type: TvType) {
    var plot: String? = null
    var score: Score? = null
    var tags: List<String>? = null
    var actors: List<ActorData>? = null
    var recommendations: List<SearchResponse>? = null
    var trailers: List<TrailerData> = emptyList()
    var posterUrl: String? = null
    var backgroundPosterUrl: String? = null
    var posterHeaders: Map<String, String>? = null
    var year: Int? = null
    var comingSoon: Boolean = false

    /** Ids of this title on other sites, by site ("imdb", "tmdb"). */
    var syncData: Map<String, String> = emptyMap()

    companion object {
        fun LoadResponse.getImdbId(): String? = syncData["imdb"]

        fun LoadResponse.getTMDbId(): String? = syncData["tmdb"]
    }
}

class MovieLoadResponse(name: String, url: String, type: TvType = TvType.Movie, val dataUrl: String) :
    LoadResponse(name, url, type)

class LiveStreamLoadResponse(name: String, url: String, type: TvType = TvType.Live, val dataUrl: String) :
    LoadResponse(name, url, type)

class TorrentLoadResponse(name: String, url: String, type: TvType = TvType.Torrent, val torrent: String?) :
    LoadResponse(name, url, type)

class TvSeriesLoadResponse(
    name: String,
    url: String,
    type: TvType = TvType.TvSeries,
    val episodes: List<Episode>,
    val seasonNames: List<SeasonData>? = null,
    override val nextAiring: NextAiring? = null,
) : LoadResponse(name, url, type), EpisodeResponse

class AnimeLoadResponse(
    name: String,
    url: String,
    type: TvType = TvType.Anime,
    val episodes: Map<DubStatus, List<Episode>>,
    val engName: String? = null,
    val japName: String? = null,
    val synonyms: List<String>? = null,
    val seasonNames: List<SeasonData>? = null,
    override val nextAiring: NextAiring? = null,
) : LoadResponse(name, url, type), EpisodeResponse
