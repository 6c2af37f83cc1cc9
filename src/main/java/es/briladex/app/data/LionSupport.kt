/*
 * Checks a remote manifest for a newer build, downloads and verifies that APK, and posts feedback,
 * all through one shared HTTP client. latest() yields the AppRelease that download() takes.
 * download() streams into a temp file while hashing, then checks the hash, package name, version
 * and signatures before renaming the file into place. send() turns a daily quota reply into
 * DailyLimit and any other failure into IOException.
 */
package es.briladex.app.data

import android.content.Context
import android.content.pm.PackageManager
import es.briladex.app.BuildConfig
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object LionSupport {
    private const val ROOT = "https://updates.example/aplicaciones"
    private val root get() = System.getProperty("briladex.support.root", ROOT)
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and fails the call. The
     * 90-second call timeout covers the whole exchange, including reading the body.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * Lets send() callers tell a daily quota apart from an ordinary, retryable IOException.
     */
    class DailyLimit : IOException()

    suspend fun latest(): AppRelease = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$root/version.json") .header("Cache-Control", "no-cache").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Check failed.")
            val body = response.body!!
            val source = body.source()
            // Reject manifests larger than 16 KiB
            check(!source.request(16_385L)) { "Check failed." }; val text = source.readUtf8(); val data = JSONObject(text)
            AppRelease(data.getInt("versionCode"), data.getString("versionName"), data.getString("sha256"))
        }.also { require(it.code > 0 && it.name.matches(Regex("[0-9]+([.][0-9]+){1,3}")) && it.sha256.matches(Regex("[a-fA-F0-9]{64}"))) }
    }

    suspend fun download(context: Context, release: AppRelease): File = withContext(Dispatchers.IO) {
        require(release.code > BuildConfig.VERSION_CODE)
        val application = context.applicationContext
        val directory = File(application.cacheDir, "verified-updates")
        directory.mkdirs()
        val output = File(directory, "BrilaDex-${release.code}.apk")
        // The temp file sits in the same directory as the output so renameTo can move it. The
        // finally block removes it on every failure path.
        val temp = File.createTempFile("update-", ".tmp", directory)
        try {
            val request = Request.Builder().url("$root/BrilaDex-${release.name}.apk").build()
            val digest = MessageDigest.getInstance("SHA-256"); var total = 0L
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Descarga no disponible")
                response.body!!.byteStream().use { input -> temp.outputStream().use { result ->
                    val buffer = ByteArray(65_536)
                    // ensureActive lets cancellation stop the loop between 64 KiB chunks. The cap
                    // is 128 × 1024 × 1024 = 134,217,728 bytes.
                    while (true) { ensureActive(); val count = input.read(buffer); if (count < 0) break
                        total += count; check(total <= 128L * 1024L * 1024L) { "Check failed." }
                        digest.update(buffer, 0, count); result.write(buffer, 0, count) }
                } }
            }
            // Each byte becomes two lowercase hex digits, and the comparison ignores case, so an
            // uppercase manifest hash still matches.
            check(digest.digest().joinToString("") { "%02x".format(it) }.equals(release.sha256, true)) { "Check failed." }
            val packageManager = application.packageManager
            @Suppress("DEPRECATION") val update = requireNotNull(packageManager.getPackageArchiveInfo(temp.path, PackageManager.GET_SIGNATURES))
            @Suppress("DEPRECATION") val current = packageManager.getPackageInfo(application.packageName, PackageManager.GET_SIGNATURES)
            // Besides matching the manifest, the build must be newer than the installed
            // versionCode, so downgrades and reinstalls are refused.
            check(update.packageName == application.packageName && update.versionCode == release.code && update.versionName == release.name && release.code > current.versionCode) { "Check failed." }
            // The update must be signed with exactly the installed app's signatures
            @Suppress("DEPRECATION") val updateSignatures = update.signatures ?: emptyArray(); @Suppress("DEPRECATION") val currentSignatures = current.signatures ?: emptyArray()
            // Sets are compared, so order is ignored, and an unsigned archive is rejected.
            check(updateSignatures.isNotEmpty() && updateSignatures.toSet() == currentSignatures.toSet()) { "Check failed." }
            check(temp.renameTo(output)) { "Check failed." }; output
        } finally { temp.delete() }
    }

    suspend fun send(kind: String, message: String, username: String, device: String) = withContext(Dispatchers.IO) {
        val body = FormBody.Builder().add("tipo", kind).add("mensaje", message).add("usuario", username).add("dispositivo", device).add("version", BuildConfig.VERSION_NAME).build()
        client.newCall(Request.Builder().url("$root/comentarios.php").post(body).build()).execute().use {
            // A 429 without the daily header falls through to the generic IOException below.
            if (it.code == 429 && it.header("X-BrilaDex-Limit") == "daily") throw DailyLimit()
            // Success also requires the trimmed body to be exactly "OK".
            if (!it.isSuccessful || it.body?.string()?.trim() != "OK") throw IOException("Envío pendiente")
        }
    }
}
