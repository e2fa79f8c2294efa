/*
 * The start command (see README): starts the auth server stand-in, then the app's launcher activity
 * under Robolectric, the host here, and follows each screen that a screen opens, printing it.
 */
import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AuthServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val server = AuthServer().start()
        println("Auth server stand-in at ${server.url}")
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            println("Screen: ${screen.simpleName}")
            intent = nextScreen(activity)
            if (intent != null) println("${screen.simpleName} opened ${intent.component!!.className.substringAfterLast('.')}")
            else println("${screen.simpleName} waits for the user")
        }
        server.stop()
    }

    /** Lets the app run for up to 10 s of app time, with real time for its HTTP calls. */
    private fun nextScreen(activity: Activity): Intent? {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }
}
