/*
 * Checks that the Principal, Caché and Control parental tabs change the app elsewhere. The HLS
 * choice changes the channel URL, and cache maintenance reports its result and reloads the
 * catalogues. Clearing history empties Historial, and adult content shows only behind a parental
 * PIN. Each test starts logged in on Home.
 */
package es.briladex.app

import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings' Principal, Caché and Control parental tabs (Ayuda: HelpTabTest). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * A getter, so each read asks the current activity's ViewModelProvider for AppViewModel.
     */
    private val vm get() = ViewModelProvider(host.activity)[AppViewModel::class.java]

    @Before
    fun logIn() {
        host.login(xtream.url(), "demo", "demo123").waitFor("TV EN DIRECTO")
        host.waitForCatalogues()
    }

    /** From Home: the settings tab [tab]. */
    private fun settings(tab: String) = host.click("Ajustes").click(tab, exact = true)

    /** From Home: the live categories, channels of "Todos" listed. */
    private fun live() = host.click("TV EN DIRECTO", exact = true).apply { waitFor("Canal 24 Horas") }

    /**
     * Every string contains "", so this types into the first text field found, which is the open
     * dialog's PIN field.
     */
    private fun pin(value: String) = host.type("", value).click("Aceptar", exact = true)

    @Test
    fun principalShowsTheServerAndHlsIsUsedForChannels() {
        settings("Principal").waitFor(xtream.url())
        host.click("HLS (.m3u8)").back()
        live().click("Canal 24 Horas")
        host.waitUntil(what = "channel request") { xtream.requests().any { it.startsWith("/live/") } }
        // The HLS playlist's segment (101.ts) is fetched after it.
        assertEquals("/live/demo/demo123/101.m3u8", xtream.requests().first { it.startsWith("/live/") })
    }

    @Test
    fun cacheMaintenanceReportsAndIntenseReloadsEveryCatalogue() {
        settings("Caché").click("Mantenimiento ligero de caché").waitFor("Caché de imágenes borrada.")
        xtream.failAction("get_series")
        // With get_series failing, the intense run reports that some catalogue could not load.
        host.click("Mantenimiento intenso de caché").waitFor("Algún catálogo no se pudo cargar. Puedes volver a intentarlo.")
        xtream.clearFailures()
        xtream.requests().clear()
        host.click("Mantenimiento intenso de caché").waitFor("Catálogos actualizados.")
        // After a run that succeeds, each of the three catalogue actions has been requested again.
        listOf("get_live_streams", "get_vod_streams", "get_series").forEach { a ->
            assertTrue(a, xtream.requests().any { it.endsWith("action=$a") })
        }
        host.back()
        live()
    }

    @Test
    fun clearingHistoryEmptiesHistorial() {
        // Playing a channel and then going back puts that channel in Historial.
        live().click("Canal 24 Horas").back()
        host.click("Historial", exact = true).waitFor("Canal 24 Horas")
        host.back()
        settings("Caché").click("Borrar historial").back()
        host.click("TV EN DIRECTO", exact = true).click("Historial", exact = true).waitFor("No se encontraron canales")
        assertFalse(host.has("Canal 24 Horas"))
    }

    @Test
    fun adultContentOnlyWhileEnabledWithThePin() {
        live()
        assertFalse(host.has("Canal Noche") || host.has("A D U L T"))
        host.back()

        settings("Control parental").waitFor("Al activarlo por primera vez se crea un PIN")
        host.click("Mostrar contenido para adultos").waitFor("Crear PIN parental")
        // Three digits are refused. Four digits create the PIN and turn the option on.
        pin("123").waitFor("El PIN debe tener al menos 4 dígitos")
        pin("1234").waitFor("Protegido con PIN")
        assertFalse(host.has("Crear PIN parental"))
        host.back()

        // The adult category's channel plays, then the user goes back to Home.
        live().click("A D U L T").click("Canal Noche")
        host.waitUntil(what = "adult channel request") { xtream.requests().any { it.endsWith("/105.ts") } }
        host.back().back()
        // Leaving the player keeps the adult channel, id 105, as the current stream.
        assertEquals(105, vm.currentStream?.streamId)

        settings("Control parental").click("Mostrar contenido para adultos")
        // Turning adult content off drops that current stream at once.
        assertNull(vm.currentStream)
        host.back()
        live()
        assertFalse(host.has("Canal Noche") || host.has("A D U L T"))
        host.back()

        // Once a PIN exists, turning the option on asks for that PIN instead of creating a new
        // one. 0000 is refused and 1234 is accepted.
        settings("Control parental").click("Mostrar contenido para adultos").waitFor("Introduce el PIN")
        pin("0000").waitFor("PIN incorrecto")
        pin("1234").back()
        live().waitFor("Canal Noche")
    }
}
