package app.sos

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.widget.Button
import android.widget.TextView
import net.fenvebex.app.PocService
import net.fenvebex.app.R
import net.fenvebex.app.model.ConnectionState
import net.fenvebex.app.model.SosState
import net.fenvebex.app.sos.SosOverlayActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import stub.platform.PlatformServer
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** Two devices on the platform stand-in: A raises, B receives; cancelling clears both. */
@RunWith(RobolectricTestRunner::class)
class SosTest {
    private lateinit var server: PlatformServer
    private val controllers = mutableListOf<ServiceController<PocService>>()
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private var port = 0

    @Before
    fun setUp() {
        port = ServerSocket(0).use { it.localPort }
        server = PlatformServer(port).start()
        server.addDevice("DEV-A", "tok-a", "Unit A", "general")
        server.addDevice("DEV-B", "tok-b", "Unit B", "ops")
        ctx.getSystemService(BatteryManager::class.java).let { shadowOf(it).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76) }
    }

    @After
    fun tearDown() {
        controllers.forEach { it.destroy() }
        server.stop()
    }

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            ShadowLooper.idleMainLooper()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Starts one device's service with its credentials; the one started last is PocService.instance. */
    private fun device(id: String, token: String): PocService {
        ctx.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).edit().putString("server_url", "http://127.0.0.1:$port")
            .putString("device_id", id).putString("token", token).commit()
        val controller = Robolectric.buildService(PocService::class.java).create().also { controllers += it }
        val service = controller.get()
        until("$id registered") { service.connectionState.value == ConnectionState.REGISTERED }
        return service
    }

    /** The overlays the services started, by is_mine. */
    private fun overlays(): Map<Boolean, Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { app.nextStartedActivity }
            .filter { it.component?.className == SosOverlayActivity::class.java.name }
            .associateBy { it.getBooleanExtra(SosOverlayActivity.EXTRA_IS_MINE, false) }
    }

    private fun text(activity: SosOverlayActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun cancelOnTheSendersOverlayClearsTheAlarmOnTheOtherDevice() {
        val b = device("DEV-B", "tok-b")
        val a = device("DEV-A", "tok-a")
        a.sosManager!!.trigger(null)
        until("B alerted") { b.sosState.value == SosState.ACTIVE }
        val mine = Robolectric.buildActivity(SosOverlayActivity::class.java, overlays().getValue(true)).setup().get()

        mine.findViewById<Button>(R.id.btnCancelSos).performClick()
        assertTrue(mine.isFinishing)
        assertEquals(SosState.IDLE, a.sosState.value)
        until("B cleared") { b.sosState.value == SosState.IDLE }
        assertNull(b.sosAlert.value)
        assertTrue(server.received.contains("sos_cancel:DEV-A"))
    }
}
