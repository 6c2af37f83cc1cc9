/*
 * Robolectric tests of signing in and out. They cover a session that survives an activity restart,
 * the message for each kind of failed login, saved profiles and their delete button, and the exit
 * dialog. One test also checks that a catalogue load started under one account is dropped when
 * another account logs in before it ends.
 */
package es.briladex.app

import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    @Test
    fun goodLoginReachesHomeAndSessionSurvivesRestart() {
        host.login(xtream.url(), "demo", "demo123").waitFor("TV EN DIRECTO")
        host.stop()
        host.start().waitFor("TV EN DIRECTO")
        assertFalse(host.has("Iniciar sesión"))
    }

    @Test
    fun loginErrorsShowTheirMessage() {
        // Three failures in turn: an empty password, a wrong one, and a server address that cannot
        // be reached.
        host.login(xtream.url(), "demo", "").waitFor("Introduce usuario y contraseña")
        host.login(xtream.url(), "demo", "mala").waitFor("Usuario o contraseña incorrectos")
        host.login("http://127.0.0.1:1", "demo", "demo123").waitFor("No se pudo conectar con el servidor")
    }

    @Test
    fun savedProfileLogsInAndBinForgetsIt() {
        host.login(xtream.url(), "demo", "demo123").waitFor("TV EN DIRECTO")
        host.click("Salir").click("Salir y borrar datos").waitFor("Perfiles guardados")
        host.click("demo · 127.0.0.1").waitFor("TV EN DIRECTO")
        host.click("Salir").click("Salir y borrar datos").waitFor("Perfiles guardados")
        // The control to the right of the profile row deletes it; with the only profile gone, the
        // saved-profiles section disappears.
        host.clickRightOf("demo · 127.0.0.1")
        assertFalse(host.screenText(), host.has("Perfiles guardados"))
    }

    @Test
    fun catalogueStillLoadingWhenAnotherAccountLogsInIsNotInstalled() {
        host.login(xtream.url(), "demo", "demo123").waitFor("TV EN DIRECTO")
        host.waitForCatalogues()
        // The repository is reached through the activity's ViewModel so the test can start loads
        // directly.
        val repo = ViewModelProvider(host.activity)[AppViewModel::class.java].repo
        // Both loads start now and can only end on the main looper, after the other account's login.
        val loads = listOf(MainScope().launch(start = CoroutineStart.UNDISPATCHED) { repo.updateLive() },
            MainScope().launch(start = CoroutineStart.UNDISPATCHED) { repo.updateVod() })
        runBlocking { repo.login(xtream.url(), "prueba", "prueba1", true) }
        host.waitUntil(what = "loads ended") { loads.all { it.isCompleted } }
        // Both lists stay empty, so what was fetched for demo was not installed once prueba had
        // logged in.
        assertTrue(repo.streams.isEmpty() && repo.vodStreams.isEmpty())
    }

    @Test
    fun exitAsksThenEndsTheSession() {
        host.login(xtream.url(), "demo", "demo123").waitFor("TV EN DIRECTO")
        // Back on home opens the exit confirmation, and Cancelar keeps the session.
        host.back().click("Cancelar")
        assertTrue(host.has("TV EN DIRECTO"))
        host.click("Salir").click("Salir y borrar datos").waitFor("Iniciar sesión")
        // After a logout, a restart lands on the login screen, so the ended session is not
        // restored.
        host.stop()
        host.start().waitFor("Iniciar sesión")
    }
}
