package es.briladex.app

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
        host.clickRightOf("demo · 127.0.0.1")
        assertFalse(host.screenText(), host.has("Perfiles guardados"))
    }

    @Test
    fun exitAsksThenEndsTheSession() {
        host.login(xtream.url(), "demo", "demo123").waitFor("TV EN DIRECTO")
        host.back().click("Cancelar")
        assertTrue(host.has("TV EN DIRECTO"))
        host.click("Salir").click("Salir y borrar datos").waitFor("Iniciar sesión")
        host.stop()
        host.start().waitFor("Iniciar sesión")
    }
}
