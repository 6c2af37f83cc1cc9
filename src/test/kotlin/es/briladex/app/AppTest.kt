package es.briladex.app

import org.junit.After
import org.junit.Before
import stubs.Host
import stubs.XtreamServer

/** A test against the Xtream stand-in, with MainActivity started before it and ended after it. */
abstract class AppTest {
    protected val xtream = XtreamServer.start(0)
    protected lateinit var host: Host

    @Before
    fun start() { host = Host().start() }

    // The activity goes too: one left animating (a player's spinner) would keep the next test's
    // start from ever going idle.
    @After
    fun stop() { host.stop(); xtream.stop() }
}
