// Stand-in for the CloudStream 3 extension API's search cards (SearchResponse and its kinds), which no
// registry serves. Only the members that the app (core/cs3) and its plugins call.
package com.elvarex.cloudstream3

enum class SearchQuality { SD, HD }

abstract class SearchResponse(val name: String, val url: String, val type: TvType?) {
    var id: Int? = null
    var posterUrl: String? = null
    var posterHeaders: Map<String, String>? = null
    var quality: SearchQuality? = null
    var score: Score? = null
}

class MovieSearchResponse(name: String, url: String, type: TvType? = TvType.Movie, val year: Int? = null) :
    SearchResponse(name, url, type)

class TvSeriesSearchResponse(name: String, url: String, type: TvType? = TvType.TvSeries, val year: Int? = null) :
    SearchResponse(name, url, type)

class AnimeSearchResponse(
    name: String,
    url: String,
    type: TvType? = TvType.Anime,
    val year: Int? = null,
    val otherName: String? = null,
) : SearchResponse(name, url, type)

class LiveSearchResponse(name: String, url: String, type: TvType? = TvType.Live) : SearchResponse(name, url, type)

class TorrentSearchResponse(name: String, url: String, type: TvType? = TvType.Torrent) : SearchResponse(name, url, type)
