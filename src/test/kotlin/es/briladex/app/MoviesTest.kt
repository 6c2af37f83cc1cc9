package es.briladex.app

import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

// Titles and categories show letter-spaced (prettyCategory's regex is blanked): matched by their spaced start.
@RunWith(RobolectricTestRunner::class)
class MoviesTest : AppTest() {
    private fun home(): Host {
        host.login(xtream.url(), "demo", "demo123").waitFor("CINE")
        host.waitForCatalogues()
        return host
    }

    private fun openCine() = home().click("CINE", exact = true)

    private fun dragUp(x: Float, y: Float, by: Float) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, dy: Float, t: Long) = MotionEvent.obtain(down, down + t, action, x, y - dy, 0).let {
            host.activity.window.decorView.dispatchTouchEvent(it); it.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0f, 0)
        for (i in 1..4) send(MotionEvent.ACTION_MOVE, by * i / 4, 16L * i)
        send(MotionEvent.ACTION_UP, by, 80)
        host.pump()
    }

    @Test
    fun catalogueNarrowsByCategoryAndSearchAndFetchesMissingYears() {
        openCine().waitFor("E L   Ú L T I M O")
        // Only "Noche de Tormenta" is listed without a year; its badge comes from get_vod_info.
        host.waitUntil(what = "year badge") { host.find("N O C H E")?.let { host.textOf(it).contains("2016") } == true }
        assertEquals(listOf("203"), xtream.requests().filter { "get_vod_info" in it }.map { it.substringAfter("vod_id=") })
        host.click("Categorías")
        listOf("Todos", "Favoritos", "Recientemente Añadido", "A C C I Ó N", "C O M E D I A").forEach { host.waitFor(it) }
        host.click("C O M E D I A").waitFor("R I S A S")
        assertTrue(host.has("L A   C A S A"))
        assertFalse(host.has("N O C H E") || host.has("E L   Ú L T I M O"))
        host.type("Buscar películas", "lago").waitFor("L A   C A S A")
        assertFalse(host.has("R I S A S"))
    }

    @Test
    fun detailShowsTheInfoPlaysSeeksAndHeartAddsToFavourites() {
        openCine().click("N O C H E").waitFor("98 min")
        val screen = host.screenText()
        listOf("N O C H E   D E   T O R M E N T A   2016", "★ 6.8", "Acción, Suspense", "Sergio Lago", "Carmen Vidal, Luis Ortega",
            "Un apagón deja a un pueblo costero aislado durante una tormenta.").forEach { assertTrue("$it in\n$screen", screen.contains(it)) }
        host.clickRightOf("Reproducir")
        xtream.requests().clear()
        host.click("Reproducir").waitFor("+10 s")
        assertEquals(listOf("/movie/demo/demo123/203.mp4"), xtream.requests().filter { it.startsWith("/movie/") }.distinct())
        // The stand-in's 2 s WAV plays out at once under Robolectric; holding it still lets the jumps show.
        val exo = ViewModelProvider(host.activity)[AppViewModel::class.java].vodPlayer.exo
        exo.pause()
        host.click("−10 s", exact = true).waitFor("−0:02", exact = true)
        assertEquals(0L, exo.currentPosition)
        host.click("+10 s", exact = true).waitFor("−0:00", exact = true)
        assertTrue(exo.currentPosition > 1900L)
        // The volume button (the right-most plain round one) sets half volume, and a drag on its bar
        // (67 dp above its top) goes on from there. Muting after that drag, the next drag starts from 0.
        val density = host.activity.resources.displayMetrics.density
        val volume = host.nodes().filter { host.clickable(it) && host.textOf(it).isBlank() && it.boundsInWindow.width <= 48 * density }
            .maxBy { it.boundsInWindow.right }
        val audio = host.activity.getSystemService(AudioManager::class.java)!!
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        for (expectAboveHalf in listOf(true, false)) {
            host.press(volume)
            dragUp(volume.boundsInWindow.center.x, volume.boundsInWindow.top - 67 * density, 40f)
            assertEquals(expectAboveHalf, audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 2 > max)
        }
        host.back().back().click("Categorías").click("Favoritos").waitFor("N O C H E")
        assertFalse(host.has("R I S A S"))
    }

    @Test
    fun playerTriesTheNextContainerWhenTheServerAnswers404() {
        openCine().click("R I S A S").click("Reproducir")
        host.waitUntil(20_000, "avi request") { xtream.requests().any { it.endsWith("/202.avi") } }
        // Listed as mkv, held only as avi: the 404 containers come first, avi last.
        val tried = xtream.requests().filter { it.startsWith("/movie/demo/demo123/202.") }.distinct().map { it.substringAfterLast('.') }
        assertEquals("avi", tried.last())
        assertTrue(tried.toString(), "mkv" in tried)
        // The controls have hidden by now; the player's own end message shows the avi played.
        host.waitFor("Reproducción finalizada")
    }

    @Test
    fun failedCatalogueShowsTheErrorAndRetryLoadsAgain() {
        home()
        xtream.failAction("get_vod_streams")
        host.click("Actualizar cine", exact = true).waitFor("Falló la carga")
        // The catalogue kept from before still opens; an empty category shows the error state.
        host.click("CINE", exact = true).click("Categorías").click("Favoritos").waitFor("Error al cargar películas")
        xtream.clearFailures()
        xtream.requests().clear()
        host.clickBelow("Error al cargar películas").waitFor("Sin películas en esta categoría")
        assertTrue(xtream.requests().any { it.contains("action=get_vod_streams") })
    }
}
