/*
 * Starts MainActivity with no login done and checks that the login screen shows, with its Acceder
 * button.
 */
package es.briladex.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsOnLoginWithoutSession() {
        val host = Host().start()
        host.waitFor("Iniciar sesión")
        assertTrue(host.has("Acceder"))
    }
}
