/*
 * Acts as the single state holder behind the Compose UI, covering login, the live-channel catalog,
 * movies, series, parental filtering and the navigation back stack. Every field the screens read
 * is Compose state, and the persistent copy lives in the shared Prefs that the Repository owns.
 * Catalog lists come from the repository, so the dataVersion and vodDataVersion counters are
 * bumped whenever what those lists would return changes. A session starts either in init, from
 * saved credentials, or after login, and both paths call onSessionStart, which launches the live,
 * movie and series loads as separate cancellable jobs. logout and maintainCache cancel those jobs
 * before they clear the caches.
 */
package es.briladex.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import es.briladex.app.data.AuthException
import es.briladex.app.data.CatItem
import es.briladex.app.data.Episode
import es.briladex.app.data.LiveStatus
import es.briladex.app.data.LiveStream
import es.briladex.app.data.Prefs
import es.briladex.app.data.Repository
import es.briladex.app.data.UserInfo
import es.briladex.app.data.VodCatKeys
import es.briladex.app.data.VodInfo
import es.briladex.app.data.VodStream
import es.briladex.app.data.prettyCategory
import es.briladex.app.player.PlayerController
import es.briladex.app.player.VodPlayerController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The prefs getter returns the repository's own instance, so settings written here and data
     * written by the repository go to the same store; the series catalog and both players share
     * this repository.
     */
    val repo = Repository(app)
    val prefs: Prefs get() = repo.prefs
    val series = SeriesCatalog(repo, viewModelScope, app.cacheDir)
    val player = PlayerController(app, repo)
    val vodPlayer = VodPlayerController(app, repo)

    /** Pila de navegación (pantallas). */
    val backStack = mutableStateListOf<Screen>()
    /**
     * Falls back to Login while the stack is empty, for example between the clear and add calls in
     * login and logout.
     */
    val screen: Screen get() = backStack.lastOrNull() ?: Screen.Login

    // --- Login -------------------------------------------------------------
    var loginLoading by mutableStateOf(false)
    var loginError by mutableStateOf<String?>(null)
    var userInfo by mutableStateOf<UserInfo?>(null)

    // --- Datos de canales --------------------------------------------------
    var liveStatus by mutableStateOf(LiveStatus.OUTDATED)
    var liveLastUpdate by mutableStateOf(0L)
    var liveError by mutableStateOf<String?>(null)
    var dataVersion by mutableStateOf(0)        // sube cuando cambia el catálogo
    var selectedCategory by mutableStateOf("all")

    // --- Ajustes en vivo ---------------------------------------------------
    var sortMode by mutableStateOf(prefs.sortMode)
    var hideNames by mutableStateOf(prefs.hideNames)
    var liveShowEpgOnTiles by mutableStateOf(prefs.liveShowEpgOnTiles)
    var gridColumns by mutableStateOf(prefs.gridColumns)
    var favorites by mutableStateOf(prefs.favorites)
    var history by mutableStateOf(prefs.history)

    // --- Parental ----------------------------------------------------------
    var showAdult by mutableStateOf(prefs.showAdult)
        /**
         * Only enableAdult and disableAdult change this, so it never diverges from
         * prefs.showAdult.
         */
        private set
    /**
     * An empty stored PIN means none has been created yet, and the next enableAdult call will
     * create it.
     */
    val hasParentalPin: Boolean get() = prefs.parentalPin.isNotEmpty()

    /** Devuelve true si el PIN es correcto (o se ha creado uno nuevo). */
    fun enableAdult(pin: String): Boolean {
        // Any PIN shorter than four characters is refused. With no PIN stored, "1234" is saved and
        // accepted. After that, "0000" returns false and leaves showAdult unchanged.
        if (pin.length < 4) return false
        if (prefs.parentalPin.isEmpty()) {
            prefs.parentalPin = pin
        } else if (prefs.parentalPin != pin) {
            return false
        }
        showAdult = true
        prefs.showAdult = true
        // Visible streams and categories depend on showAdult, so the counter is bumped to make
        // lists recompute.
        dataVersion++
        return true
    }

    fun disableAdult() {
        showAdult = false
        prefs.showAdult = false
        // The selected category is reset when it belongs to the adult set, so the channel list
        // never shows a category that is now hidden.
        if (selectedCategory in repo.adultCategoryIds) selectedCategory = "all"
        // A channel that is playing is stopped and cleared when it is no longer in the safe set.
        currentStream?.let { s ->
            if (!isVisible(s)) { player.stop(); currentStream = null }
        }
        dataVersion++
    }

    private fun isVisible(s: LiveStream): Boolean =
        showAdult || s.streamId in safeIds()

    /**
     * The set is rebuilt from repo.safeStreams on every call, so it always reflects the current
     * catalog.
     */
    private fun safeIds(): HashSet<Int> = repo.safeStreams.mapTo(HashSet()) { it.streamId }

    /**
     * Each job handle serves two purposes: its isActive check prevents a second concurrent run of
     * the same load, and logout and maintainCache use it to cancel or await the work.
     */
    private var updateJob: Job? = null
    private var sessionJob: Job? = null
    private var maintenanceJob: Job? = null
    private var vodUpdateJob: Job? = null
    private var vodInfoJob: Job? = null

    // --- Reproducción actual -----------------------------------------------
    var currentStream by mutableStateOf<LiveStream?>(null)

    // --- Mantenimiento de caché --------------------------------------------
    var maintaining by mutableStateOf(false)
        private set
    var maintenanceMessage by mutableStateOf<String?>(null)
        /**
         * Writable from inside the module so other code can clear or replace the message, while
         * maintaining stays private.
         */
        internal set

    // --- Películas (VOD) ---------------------------------------------------
    var vodStatus by mutableStateOf(LiveStatus.OUTDATED)
    var vodError by mutableStateOf<String?>(null)
    var vodDataVersion by mutableStateOf(0)     // sube cuando cambia el catálogo
    var vodLastUpdate by mutableStateOf(0L)
    var selectedVodCategory by mutableStateOf(VodCatKeys.ALL)
    var vodFavorites by mutableStateOf(prefs.vodFavorites)
    var currentVod by mutableStateOf<VodStream?>(null)
    var currentVodInfo by mutableStateOf<VodInfo?>(null)
    var vodInfoLoading by mutableStateOf(false)

    init {
        // With saved credentials the user info is read straight from the repository at
        // construction, the screen starts at Home, and the background loads begin without a login
        // round trip.
        if (!prefs.hasCredentials) {
            backStack.add(Screen.Login)
        } else {
            // Sesión ya guardada: guarda su perfil y entra directamente en Home.
            prefs.saveProfile()
            userInfo = repo.getUserInfo()
            backStack.add(Screen.Home)
            onSessionStart()
        }
    }

    // ---------------- Navegación ----------------

    fun navigate(s: Screen) { backStack.add(s) }

    /** Vuelve atrás. Devuelve false si ya estamos en la raíz (→ salir). */
    fun back(): Boolean {
        // The root screen is never popped, and the false result tells the caller to exit instead.
        if (backStack.size <= 1) return false
        val leaving = backStack.removeAt(backStack.lastIndex)
        // Leaving a player screen stops its player, so playback does not continue behind the
        // previous screen.
        if (leaving == Screen.LiveList) player.stop()
        if (leaving == Screen.MoviePlayer) vodPlayer.stop()
        return true
    }

    // ---------------- Login / sesión ----------------

    fun login(server: String, user: String, pass: String, custom: Boolean) {
        // The check runs before any coroutine starts. The server field is not checked here and is
        // passed on trimmed, along with the user and password.
        if (user.isBlank() || pass.isBlank()) {
            loginError = "Introduce usuario y contraseña"
            return
        }
        loginLoading = true
        loginError = null
        viewModelScope.launch {
            try {
                val info = repo.login(
                    server.trim(), user.trim(), pass.trim(), custom,
                )
                userInfo = info
                // Recarga los ajustes de la sesión nueva.
                favorites = prefs.favorites
                history = prefs.history
                vodFavorites = prefs.vodFavorites
                // The stack is cleared so that Home becomes the root, and back from Home exits
                // rather than returning to Login.
                backStack.clear()
                backStack.add(Screen.Home)
                onSessionStart()
            } catch (e: AuthException) {
                loginError = e.message
            } catch (e: Exception) {
                loginError = "No se pudo conectar con el servidor"
            } finally {
                loginLoading = false
            }
        }
    }

    /**
     * Jobs are cancelled and both players stopped before prefs and caches are cleared, so no
     * running load writes data back into a session that has already been emptied. disableAdult
     * runs before clearSession, which makes it persist showAdult as false and drop any adult
     * selection.
     */
    fun logout() {
        maintenanceJob?.cancel()
        maintaining = false
        maintenanceMessage = null
        series.reset()
        player.stop()
        // Detiene cualquier actualización/carga en curso antes de limpiar la sesión.
        updateJob?.cancel()
        sessionJob?.cancel()
        vodUpdateJob?.cancel()
        vodInfoJob?.cancel()
        vodPlayer.stop()
        repo.clearVodCache()
        vodFavorites = emptySet()
        currentVod = null
        currentVodInfo = null
        selectedVodCategory = VodCatKeys.ALL
        vodStatus = LiveStatus.OUTDATED
        vodLastUpdate = 0
        disableAdult()
        prefs.clearSession()
        repo.clearCache()
        userInfo = null
        liveStatus = LiveStatus.OUTDATED
        liveLastUpdate = 0
        favorites = emptySet()
        history = emptyList()
        currentStream = null
        backStack.clear()
        backStack.add(Screen.Login)
    }

    /**
     * Timestamps are restored from prefs, while statuses start as OUTDATED until the network loads
     * below finish.
     */
    private fun onSessionStart() {
        liveLastUpdate = prefs.liveLastUpdate
        liveStatus = LiveStatus.OUTDATED
        vodLastUpdate = prefs.vodLastUpdate
        vodStatus = LiveStatus.OUTDATED
        // Repinta con la caché y refresca la cuenta en una coroutine que se
        // puede cancelar al salir de sesión.
        sessionJob = viewModelScope.launch {
            if (repo.loadCachedLive()) dataVersion++
            repo.refreshUserInfo()?.let { userInfo = it }
        }
        updateLive()
        loadVod()
        series.load()
    }

    /**
     * Mantenimiento explícito de caché.
     *
     * Si se pide recargar, cancela las cargas en curso, vacía las cachés de
     * catálogos y vuelve a cargar canales, películas y series. Si no, borra
     * la caché de imágenes.
     */
    fun maintainCache(reload: Boolean) {
        // A second request made while maintenance is running is ignored, and the finally blocks
        // below always clear the flag.
        if (maintaining) return
        maintaining = true
        if (reload) {
            maintenanceMessage = "Volviendo a cargar los catálogos…"
            maintenanceJob = viewModelScope.launch {
                try {
                    // cancelAndJoin waits until the old loads have really stopped, so none of them
                    // can refill the caches after they are cleared below.
                    sessionJob?.cancelAndJoin()
                    updateJob?.cancelAndJoin()
                    vodUpdateJob?.cancelAndJoin()
                    series.reset()

                    // Vacía las cachés y reinicia las marcas de actualización.
                    repo.clearCache()
                    repo.clearVodCache()
                    // The last-update timestamps are reset both in prefs and in the visible state,
                    // so the UI does not show an old update time for an empty catalog.
                    prefs.liveLastUpdate = 0L
                    prefs.vodLastUpdate = 0L
                    liveLastUpdate = 0L
                    vodLastUpdate = 0L
                    dataVersion++
                    vodDataVersion++

                    updateLive()
                    loadVod()
                    series.load()
                    listOfNotNull(updateJob, vodUpdateJob).joinAll()
                    series.awaitCatalog()

                    // The message is chosen only after all three loads have ended, and any
                    // recorded error selects the retry message.
                    maintenanceMessage = if (liveError == null && vodError == null && !series.error) {
                        "Catálogos actualizados."
                    } else {
                        "Algún catálogo no se pudo cargar. Puedes volver a intentarlo."
                    }
                } catch (c: CancellationException) {
                    throw c
                } catch (_: Exception) {
                    maintenanceMessage = "No se pudo completar la limpieza."
                } finally {
                    maintaining = false
                }
            }
        } else {
            maintenanceMessage = "Borrando la caché de imágenes…"
            maintenanceJob = viewModelScope.launch {
                try {
                    val loader = Coil.imageLoader(getApplication<Application>())
                    // The memory cache is cleared on the current dispatcher and the disk cache on
                    // IO, because clearing the disk touches files.
                    loader.memoryCache?.clear()
                    withContext(Dispatchers.IO) { loader.diskCache?.clear() }
                    maintenanceMessage = "Caché de imágenes borrada."
                } catch (c: CancellationException) {
                    throw c
                } catch (_: Exception) {
                    maintenanceMessage = "No se pudo completar la limpieza."
                } finally {
                    maintaining = false
                }
            }
        }
    }

    // ---------------- Catálogo live ----------------

    fun updateLive() {
        // While a live update is running, further calls do nothing and leave the status as
        // UPDATING.
        if (updateJob?.isActive == true) return
        liveStatus = LiveStatus.UPDATING
        liveError = null
        updateJob = viewModelScope.launch {
            try {
                repo.updateLive()
                liveLastUpdate = prefs.liveLastUpdate
                liveStatus = LiveStatus.UPDATED
                dataVersion++
            } catch (e: Exception) {
                liveError = "Error al actualizar canales"
                liveStatus = LiveStatus.OUTDATED
            }
        }
    }

    /** Abre la lista de canales si hay catálogo; si no, intenta cargarlo. */
    fun openLive() {
        // When the catalog is empty, the call starts a load instead of navigating, and the user
        // has to open the channels again once it has arrived.
        if (repo.streams.isEmpty()) {
            if (liveStatus != LiveStatus.UPDATING) updateLive()
            return
        }
        navigate(Screen.LiveCategories)
    }

    // ---------------- Categorías ----------------

    fun categoryItems(): List<CatItem> {
        val visible = repo.visibleStreams(showAdult)
        val counts = visible.groupingBy { it.categoryId }.eachCount()
        val visibleIds = visible.map { it.streamId }.toHashSet()
        val list = ArrayList<CatItem>()
        list.add(CatItem("all", "Todos", visible.size))
        list.add(CatItem("fav", "Favoritos", favorites.count { it in visibleIds }))
        list.add(CatItem("history", "Historial", history.count { it in visibleIds }))
        for (c in repo.visibleCategories(showAdult)) {
            list.add(CatItem(c.id, c.name.prettyCategory(), counts[c.id] ?: 0))
        }
        return list
    }

    /**
     * An unknown key returns an empty name rather than null.
     */
    fun categoryName(key: String): String = when (key) {
        "all" -> "Todos"
        "fav" -> "Favoritos"
        "history" -> "Historial"
        else -> repo.categories.firstOrNull { it.id == key }?.name?.prettyCategory() ?: ""
    }

    fun streamsFor(key: String): List<LiveStream> {
        val visible = repo.visibleStreams(showAdult)
        val base = when (key) {
            "all" -> visible
            "fav" -> visible.filter { it.streamId in favorites }
            "history" -> {
                // History returns early, so it keeps its most-recent-first order and ignores
                // sortMode. Ids that are no longer visible are dropped.
                val byId = visible.associateBy { it.streamId }
                return history.mapNotNull { byId[it] }
            }
            else -> visible.filter { it.categoryId == key }
        }
        // Mode 1 puts favorites first, and because sortedBy is stable, server order is kept within
        // each group. Modes 2 and 3 sort by name A–Z and Z–A, ignoring case, and mode 4 puts the
        // newest additions first.
        return when (sortMode) {
            1 -> base.sortedBy { if (it.streamId in favorites) 0 else 1 }
            2 -> base.sortedBy { it.name.lowercase() }
            3 -> base.sortedByDescending { it.name.lowercase() }
            4 -> base.sortedByDescending { it.added }
            else -> base // 0 = orden del servidor
        }
    }

    fun selectCategory(key: String) { selectedCategory = key }

    fun shiftCategory(delta: Int) {
        val items = categoryItems()
        val idx = items.indexOfFirst { it.key == selectedCategory }.coerceAtLeast(0)
        // The index wraps in both directions. With 5 items at index 0 and a delta of -1, ((-1 % 5)
        // + 5) % 5 = 4, the last item. A selected key that is not in the list counts as index 0.
        val next = ((idx + delta) % items.size + items.size) % items.size
        selectedCategory = items[next].key
    }

    // ---------------- Ajustes en vivo ----------------

    fun setSort(mode: Int) { sortMode = mode; prefs.sortMode = mode }

    fun toggleGridColumns() {
        gridColumns = if (gridColumns == 1) 2 else 1
        prefs.gridColumns = gridColumns
    }

    fun toggleHideNames() { hideNames = !hideNames; prefs.hideNames = hideNames }

    fun toggleLiveShowEpgOnTiles() {
        liveShowEpgOnTiles = !liveShowEpgOnTiles
        prefs.liveShowEpgOnTiles = liveShowEpgOnTiles
    }

    fun toggleFavorite(s: LiveStream) {
        val f = favorites.toMutableSet()
        // add returns false when the id is already present, so the same call both adds and
        // removes. A new set is assigned so that Compose sees the change.
        if (!f.add(s.streamId)) f.remove(s.streamId)
        favorites = f
        prefs.favorites = f
    }

    // ---------------- Reproducción ----------------

    /** Abre la lista de canales y reproduce el canal elegido. */
    fun openChannelFromGrid(s: LiveStream) {
        navigate(Screen.LiveList)
        play(s)
    }

    fun play(s: LiveStream) {
        currentStream = s
        // The stream moves to the front of the history with no duplicates, and the list is capped
        // at 50. Playing 9 with history [7, 3, 9] gives [9, 7, 3].
        val h = history.toMutableList()
        h.remove(s.streamId)
        h.add(0, s.streamId)
        history = h.take(50)
        prefs.history = history
        player.play(s)
    }

    /** Zapping dentro de la categoría seleccionada. */
    fun zap(delta: Int) {
        val current = currentStream ?: return
        val list = streamsFor(selectedCategory)
        if (list.isEmpty()) return
        // When the current channel is not in the list, idx is -1, so +1 plays the first channel
        // and -1 wraps around to the second to last.
        val idx = list.indexOfFirst { it.streamId == current.streamId }
        val next = ((idx + delta) % list.size + list.size) % list.size
        play(list[next])
    }

    // ---------------- Películas (VOD) ----------------

    /** Abre el catálogo de películas si ya hay algo visible. */
    fun openMovies() {
        if (canOpenMovies) {
            selectedVodCategory = VodCatKeys.ALL
            navigate(Screen.MovieList)
        }
    }

    /**
     * Movies can only be opened once a load has reported UPDATED and at least one stream is
     * visible under the current parental setting.
     */
    val canOpenMovies: Boolean
        get() = vodStatus == LiveStatus.UPDATED &&
                repo.visibleVodStreams(showAdult).isNotEmpty()

    /** Carga primero la caché de películas y después la actualiza. */
    fun loadVod() {
        if (vodUpdateJob?.isActive == true) return
        vodStatus = LiveStatus.UPDATING
        vodError = null
        vodUpdateJob = viewModelScope.launch {
            try {
                // The disk cache is only read while the in-memory list is empty, so the list can
                // be shown before the network update returns.
                if (repo.vodStreams.isEmpty() && repo.loadCachedVod()) vodDataVersion++
                repo.updateVod()
                vodLastUpdate = prefs.vodLastUpdate
                vodDataVersion++
                vodStatus = LiveStatus.UPDATED
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                vodError = "Error al cargar películas"
                // After a failed update, existing data still counts as UPDATED so that movies
                // remain openable; only an empty catalog goes back to OUTDATED.
                vodStatus = if (repo.vodStreams.isEmpty()) LiveStatus.OUTDATED else LiveStatus.UPDATED
            }
        }
    }

    fun vodCategoryItems(): List<CatItem> {
        val visible = repo.visibleVodStreams(showAdult)
        val counts = visible.groupingBy { it.categoryId }.eachCount()
        val visibleIds = visible.map { it.streamId }.toHashSet()
        val list = ArrayList<CatItem>()
        list.add(CatItem(VodCatKeys.ALL, "Todos", visible.size))
        list.add(CatItem(VodCatKeys.FAV, "Favoritos", vodFavorites.count { it in visibleIds }))
        // The count is capped at 50, matching the take(50) in vodStreamsFor.
        list.add(CatItem(VodCatKeys.RECENT, "Recientemente Añadido", minOf(visible.size, 50)))
        for (c in repo.visibleVodCategories(showAdult)) {
            list.add(CatItem(c.id, c.name.prettyCategory(), counts[c.id] ?: 0))
        }
        return list
    }

    fun vodStreamsFor(key: String): List<VodStream> {
        val visible = repo.visibleVodStreams(showAdult)
        return when (key) {
            VodCatKeys.ALL -> visible
            VodCatKeys.FAV -> visible.filter { it.streamId in vodFavorites }
            VodCatKeys.RECENT -> visible.sortedByDescending { it.added }.take(50)
            else -> visible.filter { it.categoryId == key }
        }
    }

    fun selectVodCategory(key: String) { selectedVodCategory = key }

    fun toggleVodFavorite(s: VodStream) {
        val f = vodFavorites.toMutableSet()
        if (!f.add(s.streamId)) f.remove(s.streamId)
        vodFavorites = f
        prefs.vodFavorites = f
    }

    /** Ficha de película: abre la pantalla y carga su detalle. */
    fun openMovieDetail(s: VodStream) {
        // The earlier detail info is cleared first, so the screen never shows the detail of a
        // different movie.
        currentVod = s
        currentVodInfo = null
        navigate(Screen.MovieDetail)
        vodInfoJob?.cancel()
        vodInfoJob = viewModelScope.launch {
            vodInfoLoading = true
            // A failed lookup yields null info rather than an exception. The result is only
            // applied when the job is still active and the same movie is still current.
            val info = runCatching { repo.vodInfo(s.streamId) }.getOrNull()
            if (!isActive) return@launch
            if (currentVod?.streamId == s.streamId) {
                currentVodInfo = info
                vodInfoLoading = false
            }
        }
    }

    // ---------------- Series ----------------

    /** Abre el catálogo si ya hay series visibles. */
    fun openSeries() {
        if (series.ready(showAdult)) {
            series.category = VodCatKeys.ALL
            navigate(Screen.SeriesList)
        }
    }

    fun openShow(s: VodStream) {
        series.select(s)
        navigate(Screen.SeriesDetail)
    }

    /** True si el reproductor se abrió desde la ficha de una serie. */
    val playingSeries: Boolean
        get() = backStack.getOrNull(backStack.lastIndex - 1) == Screen.SeriesDetail

    /** Reproduce un episodio probando varios contenedores por orden. */
    fun playEpisode(e: Episode) {
        series.selectEpisode(e)
        // Cadena de respaldo: la extensión del episodio y después mp4 y mkv.
        val candidates = listOf(e.extension, "mp4", "mkv").distinct()
        // Each URL is built from the server, user and password stored in prefs.
        val urls = candidates.map { ext ->
            repo.api.episodeUrl(prefs.server, prefs.username, prefs.password, e.id, ext)
        }
        vodPlayer.playUrl(
            urls.first(),
            "${e.code}   ${e.shortTitle}",
            urls.drop(1),
        )
        // No apila el reproductor si ya está en pantalla.
        if (screen != Screen.MoviePlayer) navigate(Screen.MoviePlayer)
    }

    /** Reproduce la película en su contenedor original, con fallback por extensión. */
    fun playVod(s: VodStream, ext: String) {
        currentVod = s
        val primary = repo.vodUrl(s, ext)
        // The requested container goes first, and the remaining ones are tried in this order
        // without it: for ext "mkv" the fallbacks are avi and then mp4.
        val fallbacks = listOf("mkv", "avi", "mp4")
            .filter { it != ext }
            .map { repo.vodUrl(s, it) }
        vodPlayer.playUrl(primary, s.title, fallbacks)
        navigate(Screen.MoviePlayer)
    }

    override fun onCleared() {
        // Both players are released before super.onCleared, after which viewModelScope cancels the
        // remaining jobs.
        player.release()
        vodPlayer.release()
        super.onCleared()
    }
}
