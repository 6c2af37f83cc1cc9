/*
 * Builds one lazy-grid item per movie, each with a poster card whose year and cover may be
 * completed by an on-demand detail fetch. The caller supplies the LRU cache and the semaphore, so
 * fetched pairs and the concurrency cap are shared by every item and outlive a single grid build.
 * Each item reads the cache first, takes a permit only on a miss, and then merges the result into
 * its produced state. Tapping a card opens a show or a movie detail, depending on the series flag.
 */
package es.briladex.app.ui

import android.util.LruCache
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import es.briladex.app.AppViewModel
import es.briladex.app.data.VodStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The grid content of the movie list: one [MoviePosterCard] per movie, with a
 * missing year/cover filled in lazily from `vodInfo` through [yearCache] and
 * with concurrent fetches bounded by [yearRequests].
 */
internal class MovieGridContent(
    private val movies: List<VodStream>,
    private val series: Boolean,
    private val rowHeight: Dp,
    private val yearCache: LruCache<Int, Pair<String, String>>,
    private val yearRequests: Semaphore,
    private val vm: AppViewModel,
) : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        // Item keys come from streamId, so ids must be unique in the list; this also keeps each
        // item's produced state tied to its movie when the list is reordered.
        gridScope.items(
            movies.size,
            key = { i -> movies[i].streamId },
        ) { i ->
            val m = movies[i]
            // When the list omits year or cover for a movie, fetch them from
            // vodInfo. `series` is a key as well, so switching screens cancels
            // an in-flight fetch instead of writing its result into the new one.
            val meta by produceState(initialValue = m.year to m.icon, m, series) {
                // Series items, and movies that already have both fields, never fetch and keep the
                // listed values.
                if (series || m.year.isNotBlank() && m.icon.isNotBlank()) return@produceState
                // A cache hit skips the permit and the network call entirely.
                var fetched = yearCache[m.streamId]
                if (fetched == null) {
                    // Wait for a permit so only a few fetches run at once.
                    yearRequests.withPermit {
                        try {
                            val info = vm.repo.vodInfo(m.streamId)
                            if (info != null) {
                                // Example: a releaseDate of "2014-05-20" gives "2014", while "abc"
                                // or "1850-01-01" gives an empty year.
                                val y = info.releaseDate.take(4).toIntOrNull()
                                    ?.takeIf { it in 1900..2099 }?.toString() ?: ""
                                fetched = y to info.icon
                                // Only a non-null info is cached, so a null result is requested
                                // again the next time the item composes.
                                yearCache.put(m.streamId, fetched!!)
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so that a key change or the item leaving composition stops
                            // the coroutine, instead of the generic catch below swallowing it.
                            throw e
                        } catch (e: Exception) {
                            // A failed fetch leaves the year and cover as listed.
                        }
                    }
                }
                // The list value wins when present; the fetched value only fills the blanks.
                fetched?.let { (y, ic) ->
                    value = (m.year.ifBlank { y }) to m.icon.ifBlank { ic }
                }
            }
            MoviePosterCard(m, meta.first, meta.second, Modifier.height(rowHeight)) {
                if (series) vm.openShow(m) else vm.openMovieDetail(m)
            }
        }
    }
}
