// Stand-in for the device and its user, for the tests and the start command: installs the device
// keystore stand-in, starts MainActivity under Robolectric, finds Compose nodes by their text or
// content description in every window (dialogs and menus too), clicks and types through their
// semantics actions, pumps the main looper while real loopback replies arrive, and saves PNGs.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import es.briladex.app.MainActivity
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.android.controller.ActivityController

class Host {
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        KeyStoreStandIn.install()
        // Each Robolectric test has its own Application, but AndroidViewModelFactory keeps the first
        // one in a static field (a device has only one), so view models would get a stale one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Compose's main dispatcher is static too: a dispatch that Robolectric dropped with the last
        // test's looper queue would leave it marked as scheduled, and recomposition would stall.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        }
        main.dispatch(EmptyCoroutineContext, Runnable {})
        ViewRootForTest.onViewCreatedCallback = { roots += it }
    }

    /** Starts (or, after [stop], restarts) MainActivity. */
    fun start(): Host {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump()
        return this
    }

    /** Ends the activity as when the user leaves it for good; its view model is cleared. */
    fun stop() {
        controller.pause().stop().destroy()
        roots.clear()
        pump()
    }

    /** Lets the main looper run for [ms] of app time, frames included. */
    fun pump(ms: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        // Task by task, not idleFor: an endless animation (a player's buffering spinner) asks for
        // its next frame from within each frame, and idleFor would never return.
        while (true) {
            val now = SystemClock.uptimeMillis()
            if (now <= end && (!looper.isIdle || looper.nextScheduledTaskTime.toMillis() in 1..end)) looper.runOneTask()
            else if (now < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - now))
            else break
        }
        // Lazy lists place items that arrived late only on a layout pass.
        roots.filter { (it as View).isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    fun nodes(): List<SemanticsNode> = roots.filter { (it as View).isAttachedToWindow }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun textOf(n: SemanticsNode): String = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        n.config.getOrNull(SemanticsProperties.EditableText)?.text,
    ).joinToString(" ")

    /** Every text on screen, one node a line. */
    fun screenText(): String = nodes().map(::textOf).filter { it.isNotBlank() }.joinToString("\n")

    fun find(text: String, exact: Boolean = false): SemanticsNode? = nodes().firstOrNull {
        val t = textOf(it)
        if (exact) it.config.getOrNull(SemanticsProperties.Text)?.any { s -> s.text == text } == true ||
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        else t.contains(text)
    }

    fun has(text: String): Boolean = find(text) != null

    /** Waits, pumping the looper, until [text] shows; real loopback replies need real time too. */
    fun waitFor(text: String, timeoutMs: Long = 10_000, exact: Boolean = false): SemanticsNode {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            find(text, exact)?.let { return it }
            check(System.currentTimeMillis() < end) { "\"$text\" never showed. Screen:\n" + screenText() }
            pump(50); Thread.sleep(20)
        }
    }

    fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "$what never held. Screen:\n" + screenText() }
            pump(50); Thread.sleep(20)
        }
    }

    /** Waits for the home screen's three catalogues (live, movies, series) to have loaded. */
    fun waitForCatalogues() = waitUntil(what = "catalogues loaded") { nodes().count { textOf(it).contains("Última actualización") } == 3 }

    fun clickable(n: SemanticsNode) = n.config.getOrNull(SemanticsActions.OnClick) != null

    /** Clicks the node showing [text], else its nearest clickable ancestor, else what [clickRightOf] clicks. */
    fun click(text: String, exact: Boolean = false): Host {
        val found = waitFor(text, exact = exact)
        val n = generateSequence(found) { it.parent }.firstOrNull(::clickable) ?: return clickRightOf(text, exact)
        return press(n)
    }

    /** Clicks the nearest clickable on the right of the node showing [text], in its row (a switch, a bin button). */
    fun clickRightOf(text: String, exact: Boolean = false): Host {
        val found = waitFor(text, exact = exact).boundsInRoot
        val n = nodes().filter { clickable(it) && it.boundsInRoot.center.y in found.top..found.bottom && it.boundsInRoot.left >= found.right }
            .minByOrNull { it.boundsInRoot.left }
        return press(checkNotNull(n) { "nothing clickable right of \"$text\"" })
    }

    /** Clicks the nearest clickable under the node showing [text], across its width (a retry button under a message). */
    fun clickBelow(text: String, exact: Boolean = false): Host {
        val found = waitFor(text, exact = exact).boundsInRoot
        val n = nodes().filter { clickable(it) && it.boundsInRoot.center.x in found.left..found.right && it.boundsInRoot.top >= found.bottom }
            .minByOrNull { it.boundsInRoot.top }
        return press(checkNotNull(n) { "nothing clickable below \"$text\"" })
    }

    fun press(n: SemanticsNode): Host {
        n.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
        return this
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String): Host {
        val n = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null && textOf(it).contains(label) }
        checkNotNull(n) { "no field \"$label\". Screen:\n" + screenText() }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        pump()
        return this
    }

    fun back(): Host {
        activity.onBackPressedDispatcher.onBackPressed()
        pump()
        return this
    }

    /** Draws the activity's window into a PNG (needs Robolectric's native graphics). */
    fun png(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Logs in through the login screen's own controls, against [server] as a custom server. */
    fun login(server: String, user: String, pass: String): Host {
        waitFor("Acceder")
        type("Usuario", user).type("Contraseña", pass)
        if (!has("URL del servidor")) click("Servidor personalizado")
        type("URL del servidor", server)
        return click("Acceder")
    }
}
