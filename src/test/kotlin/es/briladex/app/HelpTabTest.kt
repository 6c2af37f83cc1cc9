/*
 * Robolectric tests of the settings' Ayuda tab. Each test starts an UpdateServer with port 0,
 * points the app at it through a system property, logs in as demo and opens Ajustes then Ayuda.
 * The update tests cover the version check, the unknown-sources permission step and the hand-off
 * to the installer, and check that a bad hash leaves no file behind. The feedback tests check the
 * one-message-a-day limit and the minimum length. Each test's teardown removes the property and
 * stops the server.
 */
package es.briladex.app

import android.content.Intent
import android.content.pm.Signature
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowArchiveSigning
import stubs.UpdateServer

/** The settings' Ayuda tab against the update and feedback server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArchiveSigning::class])
class HelpTabTest : AppTest() {
    /**
     * A getter, so each access returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var updates: UpdateServer

    @Before
    fun setUp() {
        updates = UpdateServer.start(0)
        // The support root is the base address the app uses for update checks and feedback in
        // these tests.
        System.setProperty("briladex.support.root", updates.url())
        // The installed app is signed with the stand-in's key, as a build from the same maker would be.
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(updates.certificate().encoded))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // a static that Robolectric keeps between tests
        // The login comes first because the feedback sent later carries the user name, demo.
        host.login(xtream.url(), "demo", "demo123")
        host.click("Ajustes").click("Ayuda")
    }

    @After
    fun tearDown() {
        // Removed before the server stops, so no later test inherits the address of a stopped
        // server.
        System.clearProperty("briladex.support.root")
        updates.stop()
    }

    @Test
    fun newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() {
        // By default the server offers 1.4.0, which is newer than the app's 1.3.0, the version the
        // feedback test expects.
        host.click("Buscar actualización").waitFor("Versión 1.4.0 disponible.")
        // Without the unknown-sources permission the app first opens its settings page.
        host.click("Descargar actualización").waitFor("Permite la instalación desde BrilaDex")
        // nextStartedActivity removes the intent it returns, so the later call sees only the
        // installer's intent.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // With the permission now granted, Instalar goes on to the installer instead of the
        // settings page.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        host.click("Instalar").waitFor("Confirma la instalación en Android.")
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared through the FileProvider with this authority, and the read-grant flag
        // lets the installer open it.
        assertEquals("es.briladex.app.updates", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The FileProvider's "updates" path is cacheDir/verified-updates (res/xml/update_paths.xml).
        assertEquals("/updates/BrilaDex-10.apk", install.data!!.path)
        // The file handed over must be byte for byte the APK the server serves.
        assertArrayEquals(updates.apk(), File(app.cacheDir, "verified-updates/BrilaDex-10.apk").readBytes())
    }

    @Test
    fun releaseNoNewerThanTheAppIsNotOffered() {
        // Release 9 at 1.3.0 matches the app's own version, so no update is offered and the check
        // button stays on screen.
        updates.release(9, "1.3.0")
        host.click("Buscar actualización").waitFor("Tienes la versión más reciente.")
        assertTrue(host.has("Buscar actualización"))
    }

    @Test
    fun downloadWhoseHashDoesNotMatchFails() {
        updates.wrongHash(true)
        host.click("Buscar actualización").waitFor("Versión 1.4.0 disponible.")
        host.click("Descargar actualización").waitFor("No se pudo completar la actualización. Inténtalo de nuevo.")
        assertNull(shadowOf(app).nextStartedActivity)
        // Nothing is kept in verified-updates; listFiles() being non-null also shows that the
        // directory exists.
        assertEquals(0, File(app.cacheDir, "verified-updates").listFiles()!!.size)
    }

    @Test
    fun oneFeedbackMessageADay() {
        host.type("¿Qué pasó y en qué pantalla?", "La guía no carga en Deportes")
        host.click("Enviar comentario", exact = true).waitFor("Comentario recibido. Gracias.")
        // single() fails unless exactly one message reached the server.
        val sent = updates.feedback().single()
        // The device field varies by device, so it is checked separately, only for containing
        // Android.
        assertEquals(mapOf("tipo" to "Error", "mensaje" to "La guía no carga en Deportes", "usuario" to "demo", "version" to "1.3.0"),
            sent.filterKeys { it != "dispositivo" })
        assertTrue(sent["dispositivo"]!!.contains("Android"))
        assertEquals("", field("¿Qué pasó y en qué pantalla?"))

        host.click("Sugerencia", exact = true).type("¿Qué mejorarías?", "Un modo oscuro más oscuro")
        // A second send on the same day is refused: the server still holds one message, and the
        // text stays in its field.
        host.click("Enviar comentario", exact = true).waitFor("Ya enviaste un mensaje hoy. Puedes volver a escribir mañana.")
        assertEquals(1, updates.feedback().size)
        assertEquals("Un modo oscuro más oscuro", field("¿Qué mejorarías?"))
    }

    @Test
    fun feedbackUnderFiveCharactersCannotBeSent() {
        // Padded with spaces, Hola is four characters, so the limit counts trimmed text; Hola! has
        // five and enables sending.
        host.type("¿Qué pasó y en qué pantalla?", "  Hola  ")
        assertTrue(sendDisabled())
        host.type("¿Qué pasó y en qué pantalla?", "Hola!")
        assertTrue(!sendDisabled())
        assertTrue(updates.feedback().isEmpty())
    }

    /**
     * A disabled button carries the Disabled semantics property, so its absence means the button
     * is enabled.
     */
    private fun sendDisabled() = host.find("Enviar comentario", exact = true)!!.config.getOrNull(SemanticsProperties.Disabled) != null

    /**
     * Picks the first editable node, one with a SetText action, whose text includes the label, and
     * returns its current text.
     */
    private fun field(label: String): String = host.nodes().first {
        it.config.getOrNull(SemanticsActions.SetText) != null && host.textOf(it).contains(label)
    }.config[SemanticsProperties.EditableText].text
}
