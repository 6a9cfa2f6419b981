package net.fenvebex.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stub.platform.PlatformServer
import java.io.File
import java.net.ServerSocket

/**
 * The README's start command (not part of the test suite): `mvn -B -o test -Dtest=StartCommand`.
 * Starts the platform stand-in and points server_url at it (a fresh install; with -Dstart.registered=true it also
 * stores a registered device's credentials), then launches the manifest's launcher activity under Robolectric as Android would,
 * follows the activities it starts, lets the app run, prints the visible texts of the screen it reaches and writes
 * target/start-screen.png (and target/start-screen.txt).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class StartCommand {
    @Test
    fun start() {
        System.setProperty("robolectric.bindRealServices", "true")
        val app = RuntimeEnvironment.getApplication()
        val port = Integer.getInteger("stub.port", ServerSocket(0).use { it.localPort })
        val server = PlatformServer(port).start()
        server.addDevice("DEMO-7", "demo-token", "Demo Unit 7", "general")
        listOf("ops", "logistics").forEach(server::addChannel)
        val prefs = app.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).edit().putString("server_url", "http://127.0.0.1:$port")
        // A fresh install opens the registration screen; stored credentials are forwarded to the main screen
        if (java.lang.Boolean.getBoolean("start.registered")) prefs.putString("device_id", "DEMO-7").putString("token", "demo-token")
        prefs.apply()
        // The user allows the runtime permissions on the first start
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher: ${launch.component!!.className}")
        var screen = startActivity(launch)
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: shadowOf(screen).nextStartedActivity ?: break
            println("started: ${next.component!!.className}")
            screen = startActivity(next)
        }
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end && !settled(screen)) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()

        val texts = mutableListOf<String>()
        visibleTexts(screen.window.decorView, texts)
        val report = "screen: ${screen.javaClass.name}\n" + texts.joinToString("\n") { "  $it" }
        println(report)
        File("target").mkdirs()
        File("target/start-screen.txt").writeText(report + "\n")
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screen.png")
        server.stop()
    }

    @Suppress("UNCHECKED_CAST")
    private fun startActivity(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The registration screen is up at once; the main screen when the service registered and the channel list is on it. */
    private fun settled(screen: Activity) = screen is RegisterActivity ||
        screen is MainActivity && screen.binding.connectionText.text == "Registered" && screen.binding.channelList.count > 0

    private fun visibleTexts(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) visibleTexts(v.getChildAt(i), out)
    }
}
