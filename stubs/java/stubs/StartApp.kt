// The start command's host: runs MainActivity under Robolectric against the Xtream server stand-in
// (and the update server stand-in), follows the steps given in -Dstart.steps and saves PNGs of what
// the screen shows under target/. Steps, separated by ';':
//   login:USER/PASS   type:LABEL=VALUE   click:TEXT   wait:TEXT   back   sleep:MS   png:NAME
package stubs

import android.content.pm.Signature
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [ShadowArchiveSigning::class])
class StartApp {
    @Test
    fun run() {
        val xtream = XtreamServer.start(Integer.getInteger("start.port", 0))
        val updates = UpdateServer.start(0)
        System.setProperty("briladex.support.root", updates.url())
        // The installed app is signed with the stand-in's key, as a build from the same maker would be.
        val app = RuntimeEnvironment.getApplication()
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(updates.certificate().encoded))
        println("Xtream server stand-in: " + xtream.url() + ", update server stand-in: " + updates.url())
        val host = Host().start()
        for (step in System.getProperty("start.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            when (verb) {
                "login" -> host.login(xtream.url(), arg.substringBefore('/'), arg.substringAfter('/'))
                "type" -> host.type(arg.substringBefore('='), arg.substringAfter('='))
                "click" -> host.click(arg)
                "wait" -> host.waitFor(arg)
                "back" -> host.back()
                "sleep" -> { val end = System.currentTimeMillis() + arg.toLong(); while (System.currentTimeMillis() < end) { host.pump(50); Thread.sleep(20) } }
                "png" -> png(host, arg)
                else -> error("unknown step $step")
            }
        }
        png(host, System.getProperty("start.png", "screen"))
        println("Screen text:\n" + host.screenText())
        xtream.stop()
        updates.stop()
    }

    private fun png(host: Host, name: String) {
        host.pump(500)
        val file = File("target/$name.png").absoluteFile
        host.png(file)
        println("Saved $file")
    }
}
