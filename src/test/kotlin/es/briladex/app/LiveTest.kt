package es.briladex.app

import androidx.compose.ui.semantics.SemanticsNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Names go through prettyCategory, whose blanked regex letter-spaces them: rows and titles are
// matched by the spaced words that survive ("H O R A S" for "Canal 24 Horas").
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LiveTest : AppTest() {
    private fun openLive() {
        host.login(xtream.url(), "demo", "demo123").waitFor("TV EN DIRECTO")
        host.waitForCatalogues()
        host.click("TV EN DIRECTO").waitFor("Historial")
    }

    /** The [words] in the order their nodes are laid out (rows, then left to right). */
    private fun order(vararg words: String): List<String> = words.filter { host.has(it) }
        .sortedWith(compareBy({ host.find(it)!!.boundsInRoot.top }, { host.find(it)!!.boundsInRoot.left }))

    private fun requested(path: String) = xtream.requests().any { it.startsWith(path) }

    @Test
    fun drawerListsCategoriesAndPickingOneShowsItsChannels() {
        openLive()
        listOf("Todos", "Favoritos", "Historial", "N O T I C I A S", "D E P O R T E S").forEach { assertTrue(it, host.has(it)) }
        assertEquals(listOf("Todos", "Favoritos", "Historial", "N O T I C I A S", "D E P O R T E S"),
            order("Todos", "Favoritos", "Historial", "N O T I C I A S", "D E P O R T E S"))
        host.click("D E P O R T E S").waitFor("Deportes Uno HD")
        assertTrue(host.has("Fútbol Total"))
        assertFalse(host.has("Canal 24 Horas"))
        host.type("Buscar categorías", "hist")
        assertTrue(host.has("Historial"))
        assertFalse(host.screenText(), host.has("Favoritos") || host.has("N O T I C I A S"))
        host.type("hist", "").waitFor("N O T I C I A S")
    }

    @Test
    fun channelSearchColumnToggleAndSortChangeTheGrid() {
        openLive()
        host.click("Ver en 2 columnas").waitFor("Ver en 1 columna")
        // Two columns: names shown, and tiles side by side.
        val row = listOf("H O R A S", "M A D R I D").map { host.waitFor(it).boundsInRoot }
        assertEquals(row[0].top, row[1].top)
        assertTrue(row[0].right <= row[1].left)
        host.type("Buscar canales", "madrid")
        assertTrue(host.has("M A D R I D"))
        assertFalse(host.has("H O R A S") || host.has("U N O") || host.has("T O T A L"))
        host.type("madrid", "")
        assertEquals(listOf("H O R A S", "M A D R I D", "U N O", "T O T A L"), order("H O R A S", "M A D R I D", "U N O", "T O T A L"))
        host.click("Menú").click("Ordenar manualmente").click("Z-A")
        assertEquals(listOf("M A D R I D", "T O T A L", "U N O", "H O R A S"), order("H O R A S", "M A D R I D", "U N O", "T O T A L"))
        // One column: logos only (the image keeps the raw name), one tile a row.
        host.click("Ver en 1 columna").waitFor("Ver en 2 columnas")
        assertFalse(host.has("H O R A S"))
        assertTrue(host.find("Fútbol Total")!!.boundsInRoot.top >= host.find("Noticias Madrid")!!.boundsInRoot.bottom)
    }

    @Test
    fun hiddenChannelNamesStayHiddenAfterARestartUntilShownAgain() {
        openLive()
        host.click("Ver en 2 columnas").waitFor("H O R A S")
        host.click("Menú").click("Ocultar nombre de canal")
        assertFalse(host.has("H O R A S"))
        host.stop()
        host.start().waitFor("TV EN DIRECTO")
        host.waitForCatalogues()
        host.click("TV EN DIRECTO").waitFor("Ver en 1 columna")
        assertTrue(host.has("Canal 24 Horas"))
        assertFalse(host.has("H O R A S"))
        host.click("Menú").click("Mostrar nombre de canal").waitFor("H O R A S")
    }

    @Test
    fun channelPlaysPagesCategoriesAndFullScreenPlayerZapsAndFavourites() {
        openLive()
        host.click("N O T I C I A S").click("Canal 24 Horas").waitFor("Anterior")
        host.waitUntil(what = "101 requested") { requested("/live/demo/demo123/101.ts") }
        // Arrows page the categories: Noticias → Deportes → Todos (wrapping), then back to Noticias.
        host.click("Siguiente").waitFor("U N O")
        assertFalse(host.has("H O R A S"))
        host.click("Siguiente").waitFor("H O R A S")
        assertTrue(host.has("U N O") && host.has("M A D R I D"))
        host.click("Anterior").click("Anterior").waitFor("N O T I C I A S")
        assertFalse(host.has("U N O"))

        // The playing row opens the full-screen player.
        host.click("H O R A S").waitFor("Relación de aspecto")
        fun controls(): SemanticsNode {
            val layer = host.nodes().filter(host::clickable).maxBy { it.boundsInRoot.width * it.boundsInRoot.height }
            if (!host.has("Relación de aspecto")) host.press(layer)
            return layer
        }
        // previous · play/pause · next: the text-less buttons centred on the screen.
        fun zap(next: Boolean) {
            val c = controls().boundsInRoot.center.y
            val row = host.nodes().filter { host.clickable(it) && host.textOf(it).isBlank() && it.boundsInRoot.height < 200f &&
                Math.abs(it.boundsInRoot.center.y - c) < 2f }.sortedBy { it.boundsInRoot.left }
            assertEquals(3, row.size)
            host.press(if (next) row[2] else row[0])
        }
        xtream.requests().clear()
        zap(next = true)
        host.waitFor("M A D R I D")
        host.waitUntil(what = "102 requested") { requested("/live/demo/demo123/102.ts") }
        // Within Noticias, next from its last channel wraps to its first (not to Deportes).
        xtream.requests().clear()
        zap(next = true)
        host.waitFor("H O R A S")
        host.waitUntil(what = "101 requested") { requested("/live/demo/demo123/101.ts") }
        zap(next = false)
        host.waitFor("M A D R I D")

        // The nearest clickable node left of [text], on its line.
        fun pressLeftOf(text: String) {
            controls()
            val of = host.find(text)!!.boundsInRoot
            host.press(host.nodes().filter { host.clickable(it) && it.boundsInRoot.center.y in of.top..of.bottom && it.boundsInRoot.right <= of.left }
                .maxBy { it.boundsInRoot.right })
        }
        // The star, left of the aspect button; then back, the arrow left of the title.
        pressLeftOf("Relación de aspecto")
        pressLeftOf("M A D R I D")
        host.waitFor("Anterior")
        assertFalse(host.has("Relación de aspecto"))
        host.click("Anterior").click("Anterior").waitFor("Favoritos")
        assertTrue(host.has("M A D R I D"))
        assertFalse(host.has("H O R A S"))
    }

    @Test
    fun unservableChannelRetriesWithItsToast() {
        xtream.failStream(103)
        openLive()
        host.click("Deportes Uno HD").waitFor("Anterior")
        host.waitFor("Error de reproducción, vuelve a conectar en 3s (1/5)")
        // A stream that plays resets the count; one that fails keeps counting up to the cap.
        host.waitFor("(2/5)")
        host.waitUntil(30_000, "the last retry") { host.pump(1000); host.has("No se pudo reproducir el canal") }
        assertTrue(xtream.requests().count { it.startsWith("/live/demo/demo123/103.ts") } >= 6)
    }
}
