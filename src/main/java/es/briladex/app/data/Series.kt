/*
 * Builds SeriesDetails from a series JSON response, taking metadata from the "info" object (empty
 * if absent) and episodes from "episodes". Two nested helpers append to one shared episode list:
 * group walks an array, and readEpisode checks and adds each entry. The list is then deduplicated
 * and sorted before it is returned.
 */
package es.briladex.app.data

import org.json.JSONArray
import org.json.JSONObject

internal val episodeMarker = Regex("(?i)\\b(?:S\\d{1,3}\\s*E\\d{1,4}|\\d{1,3}x\\d{1,4})\\b")

fun parseSeriesDetails(root: JSONObject): SeriesDetails {
    val info = root.optJSONObject("info") ?: JSONObject()
    val episodes = mutableListOf<Episode>()

    // Episodes without a positive id are skipped; missing fields fall back to the position in the list.
    fun readEpisode(e: JSONObject, season: Int?, index: Int) {
        val id = e.optInt("id")
        if (id <= 0) return
        // When episode_num is missing, the one-based position is used, so index 0 becomes episode
        // 1.
        val number = e.optInt("episode_num", index + 1)
        // Season falls back to the group's season, or 1 if none is known. A leading dot is
        // stripped from the extension, and anything other than 1 to 12 letters or digits becomes
        // mp4; for example ".mkv" gives "mkv".
        episodes += Episode(id, e.optInt("season", season ?: 1), number,
            e.optString("title").ifBlank { "Episodio $number" },
            e.optString("container_extension").trimStart('.')
                .takeIf { Regex("[A-Za-z0-9]{1,12}").matches(it) } ?: "mp4")
    }

    fun group(arr: JSONArray, season: Int?) {
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { readEpisode(it, season, i) }
    }

    // "episodes" may be an object keyed by season or an array of seasons/episodes.
    when (val eps = root.opt("episodes")) {
        is JSONObject -> eps.keys().forEach { k -> eps.optJSONArray(k)?.let { group(it, k.toIntOrNull()) } }
        is JSONArray -> for (i in 0 until eps.length()) {
            val arr = eps.optJSONArray(i)
            // Nested arrays are seasons numbered by their one-based position, while plain objects
            // are single episodes with no season.
            if (arr != null) group(arr, i + 1) else eps.optJSONObject(i)?.let { readEpisode(it, null, i) }
        }
    }

    // Year is the first four characters of releaseDate, or of year when releaseDate is blank. For
    // duplicate ids the first one seen is kept, and episodes are sorted by season and then by
    // number.
    return SeriesDetails(info.optString("plot"), info.optString("genre"), info.optString("cast"),
        info.optString("director"), info.optString("releaseDate").ifBlank { info.optString("year") }.take(4),
        info.optString("cover"),
        episodes.distinctBy { it.id }.sortedWith(compareBy({ it.season }, { it.number })))
}
