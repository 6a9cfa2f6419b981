package app.sos

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import net.fenvebex.app.MainActivity
import net.fenvebex.app.PocService
import net.fenvebex.app.R
import net.fenvebex.app.model.ConnectionState
import net.fenvebex.app.model.SosState
import net.fenvebex.app.sos.SosOverlayActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import testsupport.Platform
import testsupport.prefs
import testsupport.signIn
import testsupport.until
import java.util.concurrent.TimeUnit

/** Two devices on the platform stand-in: A raises, B receives; cancelling clears both. */
@RunWith(RobolectricTestRunner::class)
class SosTest {
    private lateinit var platform: Platform
    private val server get() = platform.server
    private var main: ActivityController<MainActivity>? = null
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        System.setProperty("robolectric.bindRealServices", "true")
        platform = Platform()
        server.addDevice("DEV-A", "tok-a", "Unit A", "general")
        server.addDevice("DEV-B", "tok-b", "Unit B", "ops")
        ctx.getSystemService(BatteryManager::class.java).let { shadowOf(it).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76) }
    }

    @After
    fun tearDown() {
        main?.pause()?.stop()?.destroy()
        ShadowLooper.idleMainLooper()
        platform.stop()
    }

    /** Starts one device's service with its credentials; the one started last is PocService.instance. */
    private fun device(id: String, token: String) = platform.device(id, token)

    /** Device A on its main screen (it binds A's service). */
    private fun mainScreenA(): MainActivity {
        signIn("DEV-A", "tok-a")
        prefs().edit().putBoolean("gps_enabled", true).commit()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main!!.get()
        until("A registered") { activity.pocService?.connectionState?.value == ConnectionState.REGISTERED }
        return activity
    }

    /** Holds the SOS button for [heldMs], then lets go. */
    private fun holdSos(activity: MainActivity, heldMs: Long) {
        val t = SystemClock.uptimeMillis()
        activity.binding.sosButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        ShadowLooper.idleMainLooper(heldMs, TimeUnit.MILLISECONDS)
        activity.binding.sosButton.dispatchTouchEvent(MotionEvent.obtain(t, t + heldMs, MotionEvent.ACTION_UP, 1f, 1f, 0))
        ShadowLooper.idleMainLooper()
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
    fun sosHeldThreeSecondsAndConfirmedAlertsTheOtherDevice() {
        val b = device("DEV-B", "tok-b")
        val a = mainScreenA()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.543096; longitude = 114.057865 }
        shadowOf(ctx.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        holdSos(a, 3100)
        a.currentDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until("B alerted") { b.sosState.value == SosState.ACTIVE }
        assertEquals("DEV-A", b.sosAlert.value!!.senderId)

        var shown = overlays()
        until("both overlays") { shown = shown + overlays(); shown.size == 2 }
        val onB = Robolectric.buildActivity(SosOverlayActivity::class.java, shown.getValue(false)).setup().get()
        assertEquals("Unit A 发出SOS求救", text(onB, R.id.tvSenderName))
        assertEquals("纬度: 22.543096", text(onB, R.id.tvLatitude))
        assertEquals("经度: 114.057865", text(onB, R.id.tvLongitude))
        assertEquals("设备电量: 76%", text(onB, R.id.tvBattery))
        assertEquals("需要紧急帮助", text(onB, R.id.tvAlertMessage))
        val onA = Robolectric.buildActivity(SosOverlayActivity::class.java, shown.getValue(true)).setup().get()
        assertEquals("我发送的SOS警报", text(onA, R.id.tvSenderName))
        assertEquals("SOS", a.binding.sosButton.text.toString())
    }

    @Test
    fun sosReleasedBeforeThreeSecondsSendsNothing() {
        val a = mainScreenA()
        holdSos(a, 1500)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertNull(a.currentDialog)
        assertEquals("SOS", a.binding.sosButton.text.toString())
        assertFalse(server.received.any { it.startsWith("sos_alert") })
        assertEquals(SosState.IDLE, a.pocService!!.sosState.value)
    }

    @Test
    fun cancelOnTheSendersOverlayClearsTheAlarmOnTheOtherDevice() {
        val b = device("DEV-B", "tok-b")
        val a = device("DEV-A", "tok-a")
        a.sosManager!!.trigger(null)
        until("B alerted") { b.sosState.value == SosState.ACTIVE }
        var shown = overlays()
        until("A's own overlay") { shown = shown + overlays(); shown.containsKey(true) }
        val mine = Robolectric.buildActivity(SosOverlayActivity::class.java, shown.getValue(true)).setup().get()

        mine.findViewById<Button>(R.id.btnCancelSos).performClick()
        assertTrue(mine.isFinishing)
        assertEquals(SosState.IDLE, a.sosState.value)
        until("B cleared") { b.sosState.value == SosState.IDLE }
        assertNull(b.sosAlert.value)
        assertTrue(server.received.contains("sos_cancel:DEV-A"))
    }
}
