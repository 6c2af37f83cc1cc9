/*
 * Holds a series' descriptive fields and its episodes, with the episodes also grouped by season.
 */
package es.briladex.app.data

data class SeriesDetails(
    val plot: String,
    val genre: String,
    val cast: String,
    val director: String,
    val year: String,
    val cover: String,
    val episodes: List<Episode>
) {
    /**
     * Computed once at construction; season keys keep the order in which each first appears in
     * episodes.
     */
    val seasons: Map<Int, List<Episode>> = episodes.groupBy { it.season }
}
