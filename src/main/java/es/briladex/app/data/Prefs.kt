/*
 * Keeps the app's settings and session data in one private SharedPreferences file, with the
 * password, parental PIN, user info JSON and saved profiles encrypted through LocalSecrets under
 * keys that carry the secure_ prefix. Plain settings are read and written straight through typed
 * properties, and each write is applied asynchronously. Secret values go through readSecret and
 * writeSecret, which pair the prefixed key with its plain legacy name. Construction first moves
 * any plaintext legacy secrets to their encrypted keys, so later readers only see the prefixed
 * form.
 */
package es.briladex.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.security.GeneralSecurityException

/** Holds the fallback server address that Prefs.server returns when no custom server applies. */
const val DEFAULT_SERVER = "http://iptv-server.example:8080"

class Prefs(ctx: Context) {
    // Almacenamiento cifrado: password, PIN y user_info no se guardan en claro.
    private val sp: SharedPreferences = ctx.getSharedPreferences("lion_prefs", Context.MODE_PRIVATE)
    private val secrets = LocalSecrets(ctx.applicationContext)

    /**
     * Runs on every construction but only acts on keys that still hold a plaintext value.
     * writeSecret removes that plain entry, so each move happens once.
     */
    init {
        // Migraciones: secretos antiguos en claro pasan a su clave cifrada.
        for (key in listOf(KEY_PASSWORD, KEY_PARENTAL_PIN, KEY_USER_INFO)) {
            sp.getString(key, null)?.let { writeSecret(key, it) }
        }
    }

    /**
     * Returns null when the encrypted entry is absent, so getters fall back to their defaults. For
     * example, an unreadable password reads as an empty string.
     */
    private fun readSecret(key: String): String? {
        val enc = sp.getString("$SECURE_PREFIX$key", null) ?: return null
        return try {
            secrets.decrypt(enc)
        } catch (e: GeneralSecurityException) {
            // Un PIN indescifrable propaga el error; el resto de secretos se tratan como ausentes.
            if (key == KEY_PARENTAL_PIN) throw e else null
        }
    }

    /**
     * A null value stores null under the prefixed key, which SharedPreferences treats as removal.
     * The plain legacy key is always removed in the same edit.
     */
    private fun writeSecret(key: String, value: String?) {
        val enc = value?.let { secrets.encrypt(it) }
        sp.edit().putString("$SECURE_PREFIX$key", enc).remove(key).apply()
    }

    var useCustomServer: Boolean
        get() = sp.getBoolean(KEY_USE_CUSTOM, false)
        set(v) = sp.edit().putBoolean(KEY_USE_CUSTOM, v).apply()
    var customServer: String
        get() = sp.getString(KEY_CUSTOM_SERVER, "") ?: ""
        set(v) = sp.edit().putString(KEY_CUSTOM_SERVER, v).apply()

    /**
     * Falls back to DEFAULT_SERVER unless the custom flag is on and the custom address is not
     * blank, e.g. the flag on with "  " still gives the default.
     */
    val server: String
        get() = if (useCustomServer && customServer.isNotBlank()) customServer else DEFAULT_SERVER

    var username: String
        get() = sp.getString(KEY_USERNAME, "") ?: ""
        set(v) = sp.edit().putString(KEY_USERNAME, v).apply()
    var password: String
        get() = readSecret(KEY_PASSWORD) ?: ""
        set(v) = writeSecret(KEY_PASSWORD, v)

    /**
     * Each call decrypts the password afresh.
     */
    val hasCredentials: Boolean get() = username.isNotBlank() && password.isNotBlank()

    var userInfoJson: String?
        get() = readSecret(KEY_USER_INFO)
        set(v) = writeSecret(KEY_USER_INFO, v)

    var liveLastUpdate: Long
        get() = sp.getLong(KEY_LIVE_UPDATE, 0L)
        set(v) = sp.edit().putLong(KEY_LIVE_UPDATE, v).apply()

    /**
     * Stored as one comma-joined string, and unparsable pieces are dropped, so "3,7,x" reads as
     * {3, 7} and an empty string reads as an empty set.
     */
    var favorites: Set<Int>
        get() = (sp.getString(KEY_FAVORITES, "") ?: "").split(",").mapNotNull { it.toIntOrNull() }.toSet()
        set(v) = sp.edit().putString(KEY_FAVORITES, v.joinToString(",")).apply()

    /**
     * Uses the same encoding as favorites but is kept as a list, so order and repeats survive a
     * round trip.
     */
    var history: List<Int>
        get() = (sp.getString(KEY_HISTORY, "") ?: "").split(",").mapNotNull { it.toIntOrNull() }
        set(v) = sp.edit().putString(KEY_HISTORY, v.joinToString(",")).apply()

    var sortMode: Int
        get() = sp.getInt(KEY_SORT, 0)
        set(v) = sp.edit().putInt(KEY_SORT, v).apply()

    var hideNames: Boolean
        get() = sp.getBoolean(KEY_HIDE_NAMES, false)
        set(v) = sp.edit().putBoolean(KEY_HIDE_NAMES, v).apply()

    var liveShowEpgOnTiles: Boolean
        get() = sp.getBoolean(KEY_SHOW_EPG_ON_TILES, false)
        set(v) = sp.edit().putBoolean(KEY_SHOW_EPG_ON_TILES, v).apply()

    var gridColumns: Int
        get() = sp.getInt(KEY_GRID_COLUMNS, 1)
        set(v) = sp.edit().putInt(KEY_GRID_COLUMNS, v).apply()

    var streamFormat: String
        get() = sp.getString(KEY_STREAM_FORMAT, "ts") ?: "ts"
        set(v) = sp.edit().putString(KEY_STREAM_FORMAT, v).apply()

    var showAdult: Boolean
        get() = sp.getBoolean(KEY_SHOW_ADULT, false)
        set(v) = sp.edit().putBoolean(KEY_SHOW_ADULT, v).apply()

    var parentalPin: String
        get() = readSecret(KEY_PARENTAL_PIN) ?: ""
        set(v) = writeSecret(KEY_PARENTAL_PIN, v)

    var subtitleSize: Int
        get() = sp.getInt(KEY_SUB_SIZE, 20)
        set(v) = sp.edit().putInt(KEY_SUB_SIZE, v).apply()

    /**
     * Unlike the other favorite lists, this one is kept as a native string set.
     */
    var seriesFavorites: Set<Int>
        get() = (sp.getStringSet(KEY_SERIES_FAVS, emptySet()) ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()
        set(v) = sp.edit().putStringSet(KEY_SERIES_FAVS, v.map { it.toString() }.toSet()).apply()

    var vodFavorites: Set<Int>
        get() = (sp.getString(KEY_VOD_FAVORITES, "") ?: "").split(",").mapNotNull { it.toIntOrNull() }.toSet()
        set(v) = sp.edit().putString(KEY_VOD_FAVORITES, v.joinToString(",")).apply()

    var vodLastUpdate: Long
        get() = sp.getLong(KEY_VOD_UPDATE, 0L)
        set(v) = sp.edit().putLong(KEY_VOD_UPDATE, v).apply()

    /**
     * Equality covers all four fields, and forgetProfile relies on this to find the entry to drop.
     */
    data class Profile(val server: String, val user: String, val password: String, val custom: Boolean) {
        /** Texto del perfil en la pantalla de acceso: usuario y servidor. */
        val label: String get() = "$user · ${server.substringAfter("://")}"
    }

    /**
     * Profiles are kept as an encrypted JSON array, and a missing entry gives an empty list.
     */
    fun profiles(): List<Profile> {
        val s = readSecret(KEY_PROFILES) ?: return emptyList()
        return Gson().fromJson(s, Array<Profile>::class.java).toList()
    }

    /**
     * Snapshots the current session. An older profile with the same server and user is replaced
     * and the new one goes first, e.g. saving u1@A over [u2@A, u1@A] gives [u1@A, u2@A].
     */
    fun saveProfile() {
        val p = Profile(server, username, password, useCustomServer)
        val all = profiles().filter { it.server != p.server || it.user != p.user }
        writeSecret(KEY_PROFILES, Gson().toJson(listOf(p) + all))
    }

    /**
     * Removes the first profile equal to the argument; if none matches, the list is rewritten
     * unchanged.
     */
    fun forgetProfile(profile: Profile) {
        writeSecret(KEY_PROFILES, Gson().toJson(profiles() - profile))
    }

    /**
     * Removes the encrypted keys directly. Profiles, the PIN, the server choice and display
     * settings stay.
     */
    fun clearSession() {
        sp.edit()
            .remove(KEY_USERNAME)
            .remove("$SECURE_PREFIX$KEY_PASSWORD")
            .remove("$SECURE_PREFIX$KEY_USER_INFO")
            .remove(KEY_LIVE_UPDATE)
            .remove(KEY_FAVORITES)
            .remove(KEY_HISTORY)
            .remove(KEY_SERIES_FAVS)
            .remove(KEY_VOD_UPDATE)
            .remove(KEY_VOD_FAVORITES)
            .apply()
    }

    companion object {
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_USE_CUSTOM = "use_custom"
        private const val KEY_CUSTOM_SERVER = "custom_server"
        private const val KEY_USER_INFO = "user_info"
        private const val KEY_LIVE_UPDATE = "live_last_update"
        private const val KEY_FAVORITES = "favorites"
        private const val KEY_HISTORY = "history"
        private const val KEY_SORT = "sort_mode"
        private const val KEY_HIDE_NAMES = "hide_names"
        private const val KEY_SHOW_EPG_ON_TILES = "show_epg_on_tiles"
        private const val KEY_GRID_COLUMNS = "grid_columns"
        private const val KEY_STREAM_FORMAT = "stream_format"
        private const val KEY_SHOW_ADULT = "show_adult"
        private const val KEY_PARENTAL_PIN = "parental_pin"
        private const val KEY_PROFILES = "profiles"
        private const val KEY_SUB_SIZE = "subtitle_size"
        private const val KEY_SERIES_FAVS = "series_favorites"
        private const val KEY_VOD_UPDATE = "vod_last_update"
        private const val KEY_VOD_FAVORITES = "vod_favorites"
        /**
         * Prepended to a secret's name to form its encrypted key, e.g. secure_password.
         */
        private const val SECURE_PREFIX = "secure_"
    }
}
