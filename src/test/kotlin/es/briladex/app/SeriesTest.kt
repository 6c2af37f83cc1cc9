/*
 * Runs the series section against the Xtream server that AppTest starts for each test. Each test
 * logs in, waits for the catalogues and opens SERIES, then checks category filtering, season tabs,
 * the episode player's container order and next chapter, favourites and the retry after a failed
 * detail load.
 */
package es.briladex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

// Titles and categories show letter-spaced (prettyCategory's regex is blanked): matched by their spaced start.
@RunWith(RobolectricTestRunner::class)
class SeriesTest : AppTest() {
    /**
     * Waiting for the catalogues first means the SERIES screen opens on loaded lists. Exact
     * matching clicks only a node whose text is SERIES itself.
     */
    private fun openSeries(): Host {
        host.login(xtream.url(), "demo", "demo123").waitFor("SERIES")
        host.waitForCatalogues()
        return host.click("SERIES", exact = true)
    }

    @Test
    fun catalogueAndShowDetailWithSeasonTabs() {
        openSeries().waitFor("L O S   V E C I N O S")
        assertTrue(host.has("C Ó D I G O") && host.has("M A R   A B I E R T O"))
        host.click("Categorías")
        listOf("Todos", "Favoritos", "Recientemente añadido", "S E R I E S   C O M E D I A").forEach { host.waitFor(it) }
        host.click("S E R I E S   D R A M A").waitFor("M A R   A B I E R T O")
        assertFalse(host.has("C Ó D I G O"))
        host.click("L O S   V E C I N O S").waitFor("T01E01")
        val screen = host.screenText()
        listOf("L O S   V E C I N O S   2020", "Favorito", "★ 8.1", "Drama", "Marta Gil", "Rosa Blanco, Iván Soler",
            "La vida de un edificio de Lavapiés y sus vecinos.", "Temporadas", "T01E01 - La mudanza").forEach { assertTrue("$it in\n$screen", screen.contains(it)) }
        // Exact, so "2" hits the season tab and not "2020" or "T02E01". Season 2's episodes then
        // replace season 1's.
        host.click("2", exact = true).waitFor("T02E01 - Obras")
        assertTrue(host.has("T02E02 - La fiesta"))
        assertFalse(host.has("T01E01"))
    }

    @Test
    fun episodePlaysThroughItsContainersThenSidebarAndNextChapter() {
        openSeries().click("L O S   V E C I N O S").click("2", exact = true)
        // Cleared so that the list checked below holds only this episode's stream requests.
        xtream.requests().clear()
        // Listed as avi, held only as mkv: avi, then mp4, then mkv.
        host.click("T02E02").click("Episodios").waitFor("Temporada 2")
        listOf("T02E01", "T02E02", "T02E03").forEach { host.waitFor(it) }
        // The mkv request comes only after two failed containers, hence the longer wait.
        host.waitUntil(20_000, "mkv request") { xtream.requests().any { it.endsWith("/4005.mkv") } }
        // distinct drops repeated requests and keeps each path in the order it was first asked
        // for.
        assertEquals(listOf("avi", "mp4", "mkv").map { "/series/demo/demo123/4005.$it" },
            xtream.requests().filter { it.startsWith("/series/") }.distinct())
        host.back().click("Siguiente capítulo").waitFor("T02E03   Despedida")
        host.waitUntil(what = "next episode request") { xtream.requests().any { it == "/series/demo/demo123/4006.mp4" } }
    }

    @Test
    fun heartMarksTheShowAndFavouritesListIt() {
        openSeries().click("C Ó D I G O").waitFor("T01E01")
        // Exact, so the click lands on the heart labelled Favorito and not on any text that merely
        // contains it.
        host.click("Favorito", exact = true).back()
        host.click("Categorías").click("Favoritos").waitFor("C Ó D I G O")
        assertFalse(host.has("L O S   V E C I N O S"))
    }

    @Test
    fun failedDetailsShowTheErrorAndRetryLoadsAgain() {
        openSeries().waitFor("M A R   A B I E R T O")
        xtream.failAction("get_series_info")
        host.click("M A R   A B I E R T O").waitFor("Error al cargar la serie")
        // Failures are cleared before Reintentar, so the retry's get_series_info succeeds and the
        // episodes show.
        xtream.clearFailures()
        host.click("Reintentar", exact = true).waitFor("T01E01 - Zarpar")
        assertFalse(host.has("Error al cargar la serie"))
    }
}
