package es.briladex.app.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** User-Agent común. */
const val USER_AGENT = "BrilaDex/1.0 (Linux; Android) ExoPlayer"

/**
 * Cliente de la API Xtream Codes.
 * - Login + categorías + canales: player_api.php
 * - Reproducción: http(s)://servidor/live/USER/PASS/STREAM_ID.FORMAT
 */
class XtreamApi {
    val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()

    private suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .build()
        client.newCall(req).execute().use { resp ->
            if (resp.code == 401 || resp.code == 403) {
                throw AuthException("Usuario o contraseña incorrectos")
            }
            if (resp.code == 512) {
                throw AuthException("Usuario o contraseña incorrectos")
            }
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            return@withContext resp.body?.string() ?: throw IOException("Respuesta vacía")
        }
    }

    /** Descarga una URL a un archivo (streaming, no carga en memoria). */
    suspend fun downloadToFile(url: String, out: File): Boolean = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url)
            .header("User-Agent", USER_AGENT).build()
        runCatching {
            client.newCall(req).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403 || resp.code == 512)
                    throw AuthException("Usuario o contraseña incorrectos")
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                resp.body?.byteStream()?.use { input ->
                    out.outputStream().use { output -> input.copyTo(output) }
                } ?: throw IOException("Cuerpo vacío")
            }
            true
        }.getOrDefault(false)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun base(server: String, user: String, pass: String): String {
        val s = normalizeServer(server)
        return "$s/player_api.php?username=${enc(user)}&password=${enc(pass)}"
    }

    /** Login: devuelve info de usuario y el JSON crudo de user_info (para persistir). */
    suspend fun login(server: String, user: String, pass: String): Pair<UserInfo, String> {
        val resp = get(base(server, user, pass))
        val root = try { JSONObject(resp) } catch (e: Exception) {
            throw IOException("Respuesta no válida del servidor")
        }
        val ui = root.optJSONObject("user_info")
            ?: throw AuthException("Usuario o contraseña incorrectos")
        val auth = ui.optString("auth", "1")
        if (auth == "0" || ui.optInt("auth", 1) == 0) {
            throw AuthException("Usuario o contraseña incorrectos")
        }
        return parseUserInfo(ui) to ui.toString()
    }

    suspend fun liveCategoriesRaw(server: String, user: String, pass: String): String =
        get(base(server, user, pass) + "&action=get_live_categories")

    suspend fun liveStreamsRaw(server: String, user: String, pass: String): String =
        get(base(server, user, pass) + "&action=get_live_streams")

    /** Construye la URL directa del canal para ExoPlayer. */
    fun streamUrl(server: String, user: String, pass: String, streamId: Int, format: String): String {
        val s = normalizeServer(server)
        return "$s/live/${enc(user)}/${enc(pass)}/$streamId.$format"
    }

    // ---- VOD (películas) ----
    suspend fun vodCategoriesRaw(server: String, user: String, pass: String): String =
        get(base(server, user, pass) + "&action=get_vod_categories")

    suspend fun vodStreamsRaw(server: String, user: String, pass: String): String =
        get(base(server, user, pass) + "&action=get_vod_streams")

    fun vodStreamsUrl(server: String, user: String, pass: String): String =
        base(server, user, pass) + "&action=get_vod_streams"

    suspend fun seriesCategories(server: String, user: String, pass: String): List<VodCategory> =
        parseVodCategories(get(base(server, user, pass) + "&action=get_series_categories"))

    /** URL del listado crudo de series, para descargarse a DISCO y parsear en streaming. */
    fun seriesListUrl(server: String, user: String, pass: String): String =
        base(server, user, pass) + "&action=get_series"

    suspend fun seriesDetails(
        server: String,
        user: String,
        pass: String,
        id: Int
    ): SeriesDetails = parseSeriesDetails(
        JSONObject(get(base(server, user, pass) + "&action=get_series_info&series_id=$id"))
    )

    /** URL directa de un episodio para ExoPlayer. */
    fun episodeUrl(server: String, user: String, pass: String, id: Int, ext: String): String {
        val s = normalizeServer(server)
        return "$s/series/${enc(user)}/${enc(pass)}/$id.$ext"
    }

    suspend fun vodInfoRaw(server: String, user: String, pass: String, vodId: Int): String {
        // Consulta get_vod_info; devuelve el JSON crudo
        return get("${base(server,user,pass)}&action=get_vod_info&vod_id=$vodId")
    }
    fun vodUrl(server: String, user: String, pass: String, streamId: Int, ext: String): String {
        val s = normalizeServer(server)
        return "$s/movie/${enc(user)}/${enc(pass)}/$streamId.$ext"
    }

    companion object {
        /** Parsea el JSON crudo de get_vod_info. Tolerante a campos ausentes. */
        fun parseVodInfo(raw: String, streamId: Int): VodInfo? = runCatching {
            val root = JSONObject(raw)
            val info = root.optJSONObject("info") ?: return null
            val md = root.optJSONObject("movie_data")

            val extension = md?.optString("container_extension") ?: ""

            VodInfo(
                streamId = streamId,
                title = info.optString("name").ifBlank { info.optString("movie_image", "") },
                // portada: a veces vive en info.movie_image o info.cover_big
                icon = listOf("movie_image", "cover_big", "cover", "stream_icon")
                    .firstNotNullOfOrNull { key ->
                        info.optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
                    } ?: "",
                director = info.optString("director"),
                releaseDate = info.optString("releasedate")
                    .ifBlank { info.optString("release_date") }
                    .ifBlank { info.optString("year") }
                    .substringBefore(' ').trim(),
                durationMin = info.optString("duration_secs").toLongOrNull()
                    ?.let { (it / 60).toInt() }
                    ?: (info.optString("duration").substringBefore(':').trim()
                        .toIntOrNull() ?: 0),
                genre = info.optString("genre"),
                cast = info.optString("cast"),
                description = info.optString("description").ifBlank { info.optString("plot") },
                rating = info.optString("rating").toFloatOrNull() ?: 0f,
                containerExtension = extension.takeIf { it.matches(Regex("")) } ?: ""
            )
        }.getOrNull()

        fun normalizeServer(s: String): String {
            var x = s.trim().trimEnd(*charArrayOf())
            if (!x.startsWith("http://", true) && !x.startsWith("https://", true)) {
                x = "http://$x"
            }
            return x
        }

        fun parseUserInfo(ui: JSONObject) = UserInfo(
            username = ui.optString("username"),
            status = ui.optString("status"),
            expDate = ui.optString("exp_date").toLongOrNull(),
            isTrial = ui.optString("is_trial") == "1",
            activeCons = ui.optString("active_cons", "0"),
            createdAt = ui.optString("created_at").toLongOrNull(),
            maxConnections = ui.optString("max_connections", "1")
        )

        fun parseCategories(raw: String): List<Category> {
            val arr = JSONArray(raw)
            val out = ArrayList<Category>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(Category(o.optString("category_id"), o.optString("category_name")))
            }
            return out
        }

        fun parseStreams(raw: String): List<LiveStream> {
            val arr = JSONArray(raw)
            val out = ArrayList<LiveStream>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    LiveStream(
                        streamId = o.optString("stream_id").toIntOrNull() ?: continue,
                        num = o.optString("num").toIntOrNull() ?: (i + 1),
                        name = o.optString("name"),
                        icon = o.optString("stream_icon"),
                        categoryId = o.optString("category_id"),
                        epgChannelId = o.optString("epg_channel_id"),
                        added = o.optString("added").toLongOrNull() ?: 0L,
                        isAdult = o.optString("is_adult") == "1"
                    )
                )
            }
            return out
        }

        fun parseVodCategories(raw: String): List<VodCategory> {
            val arr = JSONArray(raw)
            val out = ArrayList<VodCategory>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(VodCategory(o.optString("category_id"), o.optString("category_name")))
            }
            return out
        }


        /** Valor escalar (posiblemente mal tipado) leído por streaming:
         *  lee strings/números como texto, descarta estructuras. */
        private fun scalar(r: JsonReader): String = when (r.peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> r.nextString()
            JsonToken.BOOLEAN -> r.nextBoolean().toString()
            else -> { r.skipValue(); "" }   // null / objeto / array → vacío
        }

        /** Parsea películas/series desde un ARCHIVO, SOLO para categoría/biblioteca.
         *  Lee en streaming y descarta los campos pesados no usados
         *  (cast/plot/episodes…) para no disparar el consumo de RAM. */
        fun parseVodStreamsFile(file: File): List<VodStream> {
            val out = ArrayList<VodStream>()
            file.bufferedReader().use { br ->
                val r = JsonReader(br)
                r.beginArray()
                while (r.hasNext()) {
                    if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
                    r.beginObject()
                    var id: Int? = null; var name = ""; var icon = ""; var cat = ""
                    var ext = ""; var adult = false; var added = 0L; var rating = 0f; var year = ""
                    while (r.hasNext()) when (r.nextName()) {
                        "series_id", "stream_id" -> id = scalar(r).toIntOrNull()
                        "name" -> name = scalar(r)
                        "cover", "stream_icon", "movie_image" -> scalar(r).trim()
                            .takeIf { it.isNotEmpty() && it != "null" }?.let { icon = it }
                        "category_id" -> cat = scalar(r)
                        "last_modified", "added" -> added = scalar(r).toLongOrNull() ?: 0L
                        "rating" -> rating = scalar(r).toFloatOrNull() ?: 0f
                        "is_adult" -> adult = scalar(r).let { it == "1" || it.equals("true", true) }
                        "container_extension" -> ext = scalar(r).trim()
                            .trimStart(*charArrayOf())
                            .takeIf { it.matches(Regex("")) } ?: ""
                        "release_date", "year", "releaseDate", "releasedate" ->
                            scalar(r).take(4).takeIf { it.toIntOrNull() in 1900..2099 }?.let { year = it }
                        // NO se lee NADA del peso: cast, plot, director, genre, episodes,
                        // backdrop_path, youtube_trailer, kinopoisk_url, tmdb_id, seasons…
                        else -> r.skipValue()
                    }
                    r.endObject()
                    if (id != null && id > 0)
                        out.add(VodStream(id, name, icon, cat, added, rating, ext, adult, year))
                }
                r.endArray()
            }
            return out
        }

        /** Parsea películas LIGERO */
        fun parseVodStreams(raw: String): List<VodStream> {
            val arr = JSONArray(raw)
            val out = ArrayList<VodStream>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(
                    VodStream(
                        streamId = o.optString("stream_id").toIntOrNull() ?: continue,
                        name = o.optString("name"),
                        icon = o.optString("stream_icon"),
                        categoryId = o.optString("category_id"),
                        added = o.optString("added").toLongOrNull() ?: 0L,
                        rating = o.optString("rating").toFloatOrNull() ?: 0f,
                        isAdult = o.optString("is_adult") == "1"
                    )
                )
            }
            return out
        }
    }
}
