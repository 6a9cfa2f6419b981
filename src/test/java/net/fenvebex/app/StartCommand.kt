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
 * Starts the platform stand-in, points server_url at it and stores a registered device's credentials (until the
 * registration issue lands), then launches the manifest's launcher activity under Robolectric as Android would,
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
        app.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:$port")
            .putString("device_id", "DEMO-7").putString("token", "demo-token").apply()
        // The user allows the runtime permissions on the first start
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher: ${launch.component!!.className}")
        var screen = try {
            startActivity(launch)
        } catch (e: ClassNotFoundException) {
            // RegisterActivity is not in the build until the registration issue (5) lands: start what it forwards a
            // device with stored credentials to (RegisterActivity.goToMain), with the same flags.
            println("launcher not in the build yet; starting its forward target MainActivity")
            startActivity(Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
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

    /** The main screen has come up when the service registered and the channel list is on it. */
    private fun settled(screen: Activity) =
        screen is MainActivity && screen.binding.connectionText.text == "Registered" && screen.binding.channelList.count > 0

    private fun visibleTexts(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) visibleTexts(v.getChildAt(i), out)
    }
}
