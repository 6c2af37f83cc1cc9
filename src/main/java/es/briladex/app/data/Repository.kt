/*
 * Keeps the live TV and movie catalogs for one account, loading them from JSON cache files in app
 * storage or downloading them through api, and derives filtered lists that hide adult content.
 * Login stores credentials and raw user info in prefs, and it wipes both caches when the user or
 * server changes. Each clear increments sessionVersion, and every load or update captures it
 * first. Cached loads then drop results from a cleared session, and updates skip writing cache
 * files for one. Updates read server and credentials from prefs, so login must have stored them
 * first.
 */
package es.briladex.app.data

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Repository(private val ctx: Context) {
    val prefs = Prefs(ctx)
    val api = XtreamApi()

    // ---- Live TV ----
    var categories: List<Category> = emptyList(); private set
    var streams: List<LiveStream> = emptyList(); private set
    var adultCategoryIds: Set<String> = emptySet(); private set
    var safeCategories: List<Category> = emptyList(); private set
    var safeStreams: List<LiveStream> = emptyList(); private set

    private val catFile get() = File(ctx.filesDir, "live_categories.json")
    private val streamFile get() = File(ctx.filesDir, "live_streams.json")

    /**
     * A category is adult if its name looks adult or any of its streams has isAdult. A safe stream
     * must pass all three checks. For example, one isAdult stream in category "5" hides category 5
     * and every stream in it, and an unflagged stream with an adult-looking name is hidden even
     * inside a safe category.
     */
    private fun setData(cats: List<Category>, sts: List<LiveStream>) {
        // Categorías adultas: por nombre o por contener canales marcados como adultos.
        val adult = HashSet<String>()
        cats.forEach { if (looksAdult(it.name)) adult.add(it.id) }
        sts.forEach { if (it.isAdult) adult.add(it.categoryId) }
        categories = cats; streams = sts; adultCategoryIds = adult
        safeCategories = cats.filter { it.id !in adult }
        safeStreams = sts.filter {
            !it.isAdult &&
            it.categoryId !in adult &&
            !looksAdult(it.name)
        }
    }

    fun visibleCategories(showAdult: Boolean) = if (showAdult) categories else safeCategories
    fun visibleStreams(showAdult: Boolean) = if (showAdult) streams else safeStreams

    /**
     * Returns null when no user info JSON is stored or when parsing it throws.
     */
    fun getUserInfo(): UserInfo? {
        val j = prefs.userInfoJson ?: return null
        return runCatching { XtreamApi.parseUserInfo(JSONObject(j)) }.getOrNull()
    }

    @Throws(AuthException::class, IOException::class)
    suspend fun login(server: String, user: String, pass: String, custom: Boolean): UserInfo {
        val (info, raw) = api.login(server, user, pass)
        // A different user or server clears the session and both caches, so catalogs from the
        // previous account are never shown. The clears also bump sessionVersion, which invalidates
        // any load still in flight.
        if (prefs.username != user || prefs.server != server) {
            prefs.clearSession(); clearCache(); clearVodCache()
        }
        // The custom server is only overwritten when custom is true, so a non-custom login leaves
        // the old value stored but turns useCustomServer off.
        if (custom) prefs.customServer = server
        prefs.useCustomServer = custom
        prefs.username = user
        prefs.password = pass
        prefs.userInfoJson = raw
        prefs.saveProfile()
        return info
    }

    /** Refresh user info silently; returns null on any error. */
    suspend fun refreshUserInfo(): UserInfo? = runCatching {
        // Reuses the stored credentials. Any exception, including a failed login, yields null and
        // leaves userInfoJson unchanged.
        val (info, raw) = api.login(prefs.server, prefs.username, prefs.password)
        prefs.userInfoJson = raw
        info
    }.getOrNull()

    /**
     * Volatile so that coroutines on other threads see increments made inside the synchronized
     * clear methods.
     */
    @Volatile
    private var sessionVersion: Long = 0

    suspend fun loadCachedLive(): Boolean {
        // A missing file, a read error or a parse error returns false. So does a clear that
        // happens while the files are being read.
        val version = sessionVersion
        val loaded = withContext(Dispatchers.IO) {
            runCatching {
                XtreamApi.parseCategories(catFile.readText()) to XtreamApi.parseStreams(streamFile.readText())
            }.getOrNull()
        } ?: return false
        if (version != sessionVersion) return false
        setData(loaded.first, loaded.second)
        return true
    }

    suspend fun updateLive() {
        val version = sessionVersion
        val server = prefs.server
        val username = prefs.username
        val password = prefs.password
        // Categories and streams are fetched one after the other. Any exception propagates before
        // files or in-memory lists change, so the previous data stays.
        val rawCats = api.liveCategoriesRaw(server, username, password)
        val rawStreams = api.liveStreamsRaw(server, username, password)
        val cats = XtreamApi.parseCategories(rawCats)
        val sts = XtreamApi.parseStreams(rawStreams)
        withContext(Dispatchers.IO) {
            // Locks the same monitor as the @Synchronized clear methods, so a clear cannot slip
            // between the version check and the two writes.
            synchronized(this@Repository) {
                if (version == sessionVersion) {
                    catFile.writeText(rawCats)
                    streamFile.writeText(rawStreams)
                }
            }
        }
        // A clear since the load began (another account, a logout) leaves its catalogue out too.
        if (version != sessionVersion) return
        setData(cats, sts)
        prefs.liveLastUpdate = System.currentTimeMillis()
    }

    @Synchronized
    fun clearCache() {
        sessionVersion++
        catFile.delete()
        streamFile.delete()
        setData(emptyList(), emptyList())
    }

    fun streamUrl(stream: LiveStream): String =
        api.streamUrl(prefs.server, prefs.username, prefs.password,
                      stream.streamId, prefs.streamFormat)

    // ---- VOD (películas) ----
    var vodCategories: List<VodCategory> = emptyList(); private set
    var vodStreams: List<VodStream> = emptyList(); private set
    var safeVodStreams: List<VodStream> = emptyList(); private set
    var vodAdultCategoryIds: Set<String> = emptySet(); private set

    private val vodCatFile get() = File(ctx.filesDir, "vod_categories.json")
    private val vodStreamFile get() = File(ctx.filesDir, "vod_streams.json")

    private fun setVodData(cats: List<VodCategory>, sts: List<VodStream>) {
        val adult = HashSet<String>()
        cats.forEach { if (looksAdult(it.name)) adult.add(it.id) }
        sts.forEach { if (it.isAdult) adult.add(it.categoryId) }
        // Duplicate ids keep their first occurrence. The safe list is built from the deduplicated
        // streams.
        vodCategories = cats.distinctBy { it.id }
        vodStreams = sts.distinctBy { it.streamId }
        vodAdultCategoryIds = adult
        safeVodStreams = vodStreams.filter {
            !it.isAdult &&
            it.categoryId !in adult &&
            !looksAdult(it.name)
        }
    }

    fun visibleVodStreams(showAdult: Boolean) =
        if (showAdult) vodStreams else safeVodStreams

    fun visibleVodCategories(showAdult: Boolean): List<VodCategory> =
        if (showAdult) vodCategories
        else vodCategories.filter { it.id !in vodAdultCategoryIds }

    suspend fun loadCachedVod(): Boolean {
        val version = sessionVersion
        val loaded = withContext(Dispatchers.IO) {
            runCatching {
                // Unlike the categories, the stream list is parsed straight from the file, not
                // from a string.
                XtreamApi.parseVodCategories(vodCatFile.readText()) to XtreamApi.parseVodStreamsFile(vodStreamFile)
            }.getOrNull()
        } ?: return false
        if (version != sessionVersion) return false
        setVodData(loaded.first, loaded.second)
        return true
    }

    suspend fun updateVod() {
        val version = sessionVersion
        val server = prefs.server
        val username = prefs.username
        val password = prefs.password
        // The whole movie update runs on the IO dispatcher. The stream list is downloaded to a
        // temporary file and parsed there. A failed download or an empty list throws IOException
        // before the cache files are touched.
        val (cats, sts) = withContext(Dispatchers.IO) {
            val rawCats = api.vodCategoriesRaw(server, username, password)
            val cats = XtreamApi.parseVodCategories(rawCats)

            val tmp = File(ctx.filesDir, "vod_streams.tmp")
            val ok = api.downloadToFile(api.vodStreamsUrl(server, username, password), tmp)
            if (!ok) throw IOException("No se pudo descargar películas")
            val sts = XtreamApi.parseVodStreamsFile(tmp)
            if (sts.isEmpty()) throw IOException("Respuesta de películas vacía")
            synchronized(this@Repository) {
                if (version == sessionVersion) {
                    vodCatFile.writeText(rawCats)
                    vodStreamFile.delete()
                    // If the rename fails, the temporary file is copied over the cache file and
                    // then deleted.
                    if (!tmp.renameTo(vodStreamFile)) {
                        tmp.copyTo(vodStreamFile, overwrite = true)
                        tmp.delete()
                    }
                }
            }
            cats to sts
        }
        if (version != sessionVersion) return
        setVodData(cats, sts)
        prefs.vodLastUpdate = System.currentTimeMillis()
    }

    suspend fun vodInfo(vodId: Int): VodInfo? =
        XtreamApi.parseVodInfo(api.vodInfoRaw(prefs.server, prefs.username, prefs.password, vodId), vodId)

    fun vodUrl(stream: VodStream, ext: String): String =
        api.vodUrl(prefs.server, prefs.username, prefs.password, stream.streamId, ext)

    @Synchronized
    fun clearVodCache() {
        // Shares sessionVersion with the live cache, so clearing movies also invalidates live
        // loads that are in progress.
        sessionVersion++
        vodCatFile.delete(); vodStreamFile.delete()
        setVodData(emptyList(), emptyList())
    }
}
