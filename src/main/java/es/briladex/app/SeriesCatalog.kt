/*
 * Keeps the series catalog and the open show's details as Compose state, fed by the repository's
 * API and prefs. load() downloads categories and the full series list off the main thread, then
 * derives a full list, a safe list and a set of hidden category ids; rows() and shows() read one
 * of those lists depending on the adult flag and the selected category. select() fetches one
 * show's details, replacing any earlier request, and selectEpisode() and nextEpisode move through
 * its episodes. reset() cancels both jobs and returns every field to its starting value.
 */
package es.briladex.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import es.briladex.app.data.CatItem
import es.briladex.app.data.Episode
import es.briladex.app.data.Prefs
import es.briladex.app.data.Repository
import es.briladex.app.data.SeriesDetails
import es.briladex.app.data.VodCategory
import es.briladex.app.data.VodCatKeys
import es.briladex.app.data.VodStream
import es.briladex.app.data.XtreamApi
import es.briladex.app.data.looksAdult
import es.briladex.app.data.prettyCategory

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesCatalog(private val repo: Repository, private val scope: CoroutineScope, private val cacheDir: File) {
    /**
     * Both getters read the repository on every access, so a replaced api or prefs object takes
     * effect on the next call.
     */
    private val api: XtreamApi get() = repo.api
    private val prefs: Prefs get() = repo.prefs
    private var catalogJob: Job? = null
    private var detailJob: Job? = null

    private var titles by mutableStateOf(emptyList<VodStream>())
    private var safeTitles by mutableStateOf(emptyList<VodStream>())
    private var categories by mutableStateOf(emptyList<VodCategory>())
    /**
     * Plain field rather than Compose state; it is always written in the same step as the state
     * lists it filters.
     */
    private var hiddenCategories = emptySet<String>()

    var loading by mutableStateOf(false); private set
    var error by mutableStateOf(false); private set
    var lastUpdate by mutableLongStateOf(0L); private set
    var category by mutableStateOf(VodCatKeys.ALL)
    var favorites by mutableStateOf(prefs.seriesFavorites); private set

    var current by mutableStateOf<VodStream?>(null); private set
    var details by mutableStateOf<SeriesDetails?>(null); private set
    var detailError by mutableStateOf(false); private set
    var season by mutableIntStateOf(1)
    var episode by mutableStateOf<Episode?>(null); private set

    /**
     * Looks the episode up by equality in the flat episode list: with [e1, e2, e3], e2 gives e3,
     * while e3 or an episode not in the list gives null.
     */
    val nextEpisode: Episode? get() {
        val all = details?.episodes.orEmpty()
        val index = episode?.let(all::indexOf) ?: -1
        return if (index >= 0) all.getOrNull(index + 1) else null
    }

    /**
     * False while a load runs, even if lists from an earlier load are still present.
     */
    fun ready(adult: Boolean) = !loading && visible(adult).isNotEmpty()
    private fun visible(adult: Boolean) = if (adult) titles else safeTitles

    fun load() {
        // A second call during a running load is ignored rather than restarting it.
        if (catalogJob?.isActive == true) return
        loading = true
        error = false
        favorites = prefs.seriesFavorites
        // Credentials are read once before launching, so the whole load uses one consistent set.
        val server = prefs.server
        val username = prefs.username
        val password = prefs.password
        catalogJob = scope.launch {
            try {
                val (cats, streams) = withContext(Dispatchers.IO) {
                    val categories = api.seriesCategories(server, username, password).distinctBy(VodCategory::id)
                    // The series list is downloaded to a temporary file and parsed from disk
                    val file = File.createTempFile("series", ".json", cacheDir)
                    try {
                        // A failed download makes check throw, which the generic catch below turns
                        // into error = true; the finally still removes the temp file.
                        check(api.downloadToFile(api.seriesListUrl(server, username, password), file))
                        val parsed = XtreamApi.parseVodStreamsFile(file).distinctBy(VodStream::streamId)
                        categories to parsed
                    } finally {
                        file.delete()
                    }
                }
                // Categories that look adult by name or contain any adult stream are hidden from the safe view
                hiddenCategories = cats.filter { it.name.looksAdult() }.map(VodCategory::id).toSet() +
                    streams.filter(VodStream::isAdult).map(VodStream::categoryId)
                categories = cats
                titles = streams
                safeTitles = streams.filter { it.categoryId !in hiddenCategories && !it.isAdult && !it.name.looksAdult() }
                lastUpdate = System.currentTimeMillis()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) { error = true } finally { if (isActive) loading = false }
        }
    }

    fun rows(adult: Boolean): List<CatItem> {
        val source = visible(adult)
        val counts = source.groupingBy(VodStream::categoryId).eachCount()
        val special = listOf(
            CatItem(VodCatKeys.ALL, "Todos", source.size),
            CatItem(VodCatKeys.FAV, "Favoritos", source.count { it.streamId in favorites }),
            CatItem(VodCatKeys.RECENT, "Recientemente añadido", source.size.coerceAtMost(50)),
        )
        // Categories with no streams in the chosen list still appear, with a count of 0.
        return special + categories.filter { adult || it.id !in hiddenCategories }.map { CatItem(it.id, it.name.prettyCategory(), counts[it.id] ?: 0) }
    }

    fun shows(adult: Boolean): List<VodStream> {
        val source = visible(adult)
        // Any other id is treated as a category id; an unknown one yields an empty list.
        return when (category) {
            VodCatKeys.ALL -> source
            VodCatKeys.RECENT -> source.sortedByDescending(VodStream::added).take(50)
            VodCatKeys.FAV -> source.filter { it.streamId in favorites }
            else -> source.filter { it.categoryId == category }
        }
    }

    fun select(show: VodStream) {
        // Cancelling first stops a slower earlier response from overwriting the newly selected
        // show.
        detailJob?.cancel()
        current = show
        details = null
        detailError = false
        episode = null
        detailJob = scope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) { api.seriesDetails(prefs.server, prefs.username, prefs.password, show.streamId) }
                details = loaded
                // Opens on the first key the seasons map yields, or 1 when there are none.
                season = loaded.seasons.keys.firstOrNull() ?: 1
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) { detailError = true }
        }
    }

    fun toggleFavorite() {
        val id = current?.streamId ?: return
        // A new set is assigned so Compose sees the change, and it is saved to prefs at once.
        favorites = if (id in favorites) favorites - id else favorites + id
        prefs.seriesFavorites = favorites
    }

    fun selectEpisode(value: Episode) { episode = value; season = value.season }
    /**
     * Returns once the current load finishes, fails or is cancelled, and at once if no load was
     * started.
     */
    suspend fun awaitCatalog() { catalogJob?.join() }
    fun reset() {
        // Jobs are cancelled before the clearing so neither writes results afterwards.
        catalogJob?.cancel(); detailJob?.cancel()
        categories = emptyList(); titles = emptyList(); safeTitles = emptyList(); hiddenCategories = emptySet()
        details = null; current = null; episode = null; category = VodCatKeys.ALL
        // Favorites are cleared only in memory; prefs keep them and load() reads them back.
        loading = false; error = false; detailError = false; lastUpdate = 0L; favorites = emptySet()
    }
}
