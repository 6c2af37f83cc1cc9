/*
 * Robolectric tests of the home screen after a login. They cover the tile footers, the two refresh
 * buttons, the error shown when the server stops, and the account rows for two different profiles.
 */
package es.briladex.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTest() {
    @Test
    fun tilesShowTheirFootersAndRefreshLoadsAgain() {
        host.login(xtream.url(), "demo", "demo123")
        listOf("TV EN DIRECTO", "CINE", "SERIES", "EXPIRACIÓN: 1 de enero de 2031").forEach { host.waitFor(it) }
        // Waiting for the first catalogue loads keeps their requests out of the log before it is
        // cleared.
        host.waitForCatalogues()
        xtream.requests().clear()
        host.click("Actualizar", exact = true)
        // Each refresh is judged by the request it sends: get_live_streams for Actualizar,
        // get_vod_streams for Actualizar cine.
        host.waitUntil(what = "live reload") { xtream.requests().any { it.contains("action=get_live_streams") } }
        host.click("Actualizar cine", exact = true)
        host.waitUntil(what = "movie reload") { xtream.requests().any { it.contains("action=get_vod_streams") } }
    }

    @Test
    fun unreachableServerShowsTheLiveError() {
        host.login(xtream.url(), "demo", "demo123").waitFor("TV EN DIRECTO")
        host.waitForCatalogues()
        // With the server stopped, the next live refresh can only fail.
        xtream.stop()
        host.click("Actualizar", exact = true).waitFor("Error al actualizar canales")
    }

    @Test
    fun accountShowsTheSubscriptionRows() {
        host.login(xtream.url(), "demo", "demo123").waitFor("TV EN DIRECTO")
        host.click("Cuenta").waitFor("Vencimiento:")
        val rows = host.screenText()
        listOf("demo", "Activa", "1 de enero de 2031", "Prueba:\nNo", "Conexiones Máximas:\n2").forEach {
            assertTrue("$it in\n$rows", rows.contains(it))
        }
        // Logging out and in as prueba shows the other values: no expiry and a trial account.
        host.back().click("Salir").click("Salir y borrar datos")
        host.login(xtream.url(), "prueba", "prueba1").waitFor("EXPIRACIÓN: Ilimitado")
        host.click("Cuenta").waitFor("Ilimitado")
        assertTrue(host.screenText().contains("Prueba:\nSí"))
    }
}
