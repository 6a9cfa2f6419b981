/*
 * Drives MainActivity against a PlatformServer on a free local port, holding DEV-1 and DEV-2 in
 * channel general plus a channel ops, with DEV-1's credentials stored in poc_prefs before any
 * activity is built. Most tests call startRegistered, which grants permissions and waits for
 * Registered on screen. They then trigger changes from the screen, the server or a second device's
 * PocService made by otherDevice, and check the texts, dialogs and started activities that follow.
 */
package net.fenvebex.app

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.service.handlers.PocServiceBinder
import app.videocall.CallState
import net.fenvebex.app.model.ConnectionState
import net.fenvebex.app.video.VideoCallActivity
import org.junit.After
import testsupport.until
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stub.platform.PlatformServer
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: PlatformServer
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Services created by otherDevice; each one is destroyed in tearDown.
     */
    private val others = ArrayList<ServiceController<PocService>>()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        System.setProperty("robolectric.bindRealServices", "true")
        // Port 0 asks the system for a free port; the socket is closed at once so PlatformServer
        // can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        server = PlatformServer(port).start()
        server.addDevice("DEV-1", "tok-1", "Unit 1", "general")
        server.addDevice("DEV-2", "tok-2", "Unit 2", "general")
        // Together with general this makes two channels, which startRegistered expects in the
        // channel list.
        server.addChannel("ops")
        // Written before any activity is built, so the app finds the server URL and DEV-1's id and
        // token when it starts.
        app.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", "http://127.0.0.1:$port")
            .putString("device_id", "DEV-1").putString("token", "tok-1").apply()
    }

    @After
    fun tearDown() {
        // Safe calls keep tearDown working if no activity was built; the calls follow the
        // lifecycle order pause, stop, destroy.
        controller?.pause()?.stop()?.destroy()
        others.forEach { it.destroy() }
        // Runs work posted by the teardown calls before the server goes away.
        ShadowLooper.idleMainLooper()
        server.stop()
    }

    private fun startRegistered(): MainActivity {
        // Granting these before setup lets the activity start its service without asking;
        // withoutMicrophoneTheServiceWaitsForThePermissionDialog grants none.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        // A count of 2 means both general and ops have arrived from the server.
        until("registered on screen") { activity.binding.connectionText.text == "Registered" && activity.binding.channelList.count == 2 }
        return activity
    }

    /** A second device, DEV-2, registered with the platform by its own PocService. */
    private fun otherDevice(): PocService {
        // The stored credentials switch to DEV-2 just before the second service is created; in
        // every caller DEV-1's activity has already registered.
        app.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).edit().putString("device_id", "DEV-2").putString("token", "tok-2").apply()
        // Only created, not started with a command; kept in others for teardown.
        val service = Robolectric.buildService(PocService::class.java).create().also { others += it }.get()
        until("DEV-2 registered") { service.connectionState.value == ConnectionState.REGISTERED }
        return service
    }

    /** The ringing dialog on the main screen, with its caller. */
    private fun ringing(activity: MainActivity, caller: String): AlertDialog {
        until("ringing on screen") { activity.currentDialog?.isShowing == true }
        val dialog = activity.currentDialog!!
        // The message is the caller's display name followed by " is calling", for example "Unit 2
        // is calling" for DEV-2.
        assertEquals("$caller is calling", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        return dialog
    }

    /**
     * Lists a view and all its descendants depth-first, each parent before its children; a view
     * that is not a group yields only itself.
     */
    private fun allViews(v: android.view.View): List<android.view.View> =
        listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    private fun touch(activity: MainActivity, action: Int) {
        val t = SystemClock.uptimeMillis()
        // Down time and event time are both now, at point (1, 1) inside the button. The looper is
        // idled so the touch's posted effects run before the caller checks.
        activity.binding.pttButton.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1f, 1f, 0))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun screenFollowsTheService() {
        val activity = startRegistered()
        val b = activity.binding
        assertEquals("Online as Unit 1", b.statusText.text.toString())
        assertEquals("Channel: general", b.channelText.text.toString())
        assertEquals("PTT: idle", b.pttStateText.text.toString())
        touch(activity, MotionEvent.ACTION_DOWN)
        // Right after the press either state may show, since the grant can arrive before this
        // check.
        assertTrue(b.pttStateText.text.toString() in setOf("PTT: requesting the floor", "PTT: talking"))
        until("floor on screen") { b.pttStateText.text.toString() == "PTT: talking" }
        touch(activity, MotionEvent.ACTION_UP)
        until("idle on screen") { b.pttStateText.text.toString() == "PTT: idle" }
        // A server-side regroup must change both the channel line and the status text.
        server.pushRegroup("DEV-1", "ops")
        until("regroup on screen") { b.channelText.text.toString() == "Channel: ops" }
        until("platform's answer on screen") { b.statusText.text.toString() == "Joined channel ops" }
        server.dropConnection("DEV-1")
        until("offline on screen") { b.connectionText.text == "Offline" }
    }

    @Test
    fun tappingAChannelJoinsIt() {
        val activity = startRegistered()
        val list = activity.binding.channelList
        // Position 1 is the row that leads to ops, as the checks below confirm.
        list.performItemClick(null, 1, 1)
        until("server moved the device") { server.device("DEV-1").channel == "ops" }
        until("channel on screen") { activity.binding.channelText.text.toString() == "Channel: ops" }
        assertEquals("Joined channel ops", activity.binding.statusText.text.toString())
        // The snackbar is found through the root view by Material's snackbar_text id, and its text
        // is checked as well as the status line.
        assertEquals("加入频道: ops", (activity.binding.root.rootView.findViewById<android.widget.TextView>(
            com.google.android.material.R.id.snackbar_text)).text.toString())
    }

    @Test
    fun unknownChannelShowsTheServersRefusal() {
        val activity = startRegistered()
        activity.binding.toolbar.menu.performIdentifierAction(R.id.action_channel, 0)
        val dialog = activity.currentDialog!!
        val views = allViews(dialog.window!!.decorView)
        // single() fails the test unless the dialog holds exactly one check box and exactly one
        // text field.
        views.filterIsInstance<CheckBox>().single().isChecked = true
        views.filterIsInstance<EditText>().single().setText("nowhere")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The status line carries the server's reason and the toast shows the bare reason. Neither
        // the server nor the screen leaves general.
        until("refusal on screen") { activity.binding.statusText.text.toString() == "Channel refused: no such channel: nowhere" }
        assertEquals("no such channel: nowhere", ShadowToast.getTextOfLatestToast())
        assertEquals("general", server.device("DEV-1").channel)
        assertEquals("Channel: general", activity.binding.channelText.text.toString())
    }

    @Test
    fun withoutMicrophoneTheServiceWaitsForThePermissionDialog() {
        // No permissions are granted here, so setup ends with a permission request.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()
        val request = shadowOf(activity).lastRequestedPermission
        // Answers that request with every permission denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_DENIED })
        ShadowLooper.idleMainLooper()
        val dialog = activity.currentDialog!!
        // The neutral button is the route to the app settings page checked below.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        // Drains every activity started for result until the shadow returns null, keeping each
        // intent's action.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertEquals(true, android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS in started)
        // Without the microphone no service is bound and DEV-1 never comes online.
        assertNull(activity.pocService)
        assertFalse(server.device("DEV-1").online())
    }

    @Test
    fun menuOpensTheMapScreen() {
        val activity = startRegistered()
        activity.binding.toolbar.menu.performIdentifierAction(R.id.action_map, 0)
        assertEquals("net.fenvebex.app.map.MapActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("Map", activity.binding.toolbar.menu.findItem(R.id.action_map).title)
    }

    @Test
    fun fullDuplexCallDeclinedThenAnsweredAndEndedFromTheMainScreen() {
        val activity = startRegistered()
        val a = otherDevice()
        // DEV-2 calls DEV-1 twice: the first ring is declined with the negative button, the second
        // answered with the positive one.
        a.requestFullDuplexCall("DEV-1")
        ringing(activity, "Unit 2").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until("A sees the refusal") { a.statusText.value == "Full-duplex call ended (declined)" }

        a.requestFullDuplexCall("DEV-1")
        ringing(activity, "Unit 2").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("A in call") { a.fullDuplexSession.value?.peerId == "DEV-1" }
        val b = activity.binding
        until("call on screen") { b.fullDuplexBar.visibility == android.view.View.VISIBLE }
        assertEquals("Full-duplex call with Unit 2", b.fullDuplexText.text.toString())
        assertEquals("Full-duplex call with Unit 2", b.statusText.text.toString())

        // Ending from DEV-1's bar must end the session on DEV-2 as well.
        b.fullDuplexEnd.performClick()
        until("both ended") { a.fullDuplexSession.value == null && b.fullDuplexBar.visibility == android.view.View.GONE }
        assertEquals("Full-duplex call ended (ended)", b.statusText.text.toString())
    }

    @Test
    fun videoCallRingingOnTheMainScreenIsAnswered() {
        val activity = startRegistered()
        val a = otherDevice()
        // Makes binding to PocService return a binder around DEV-2's service, so the
        // VideoCallActivity built next dials as DEV-2.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, PocService::class.java),
            ComponentName(app, PocService::class.java), PocServiceBinder(a))
        val caller = Robolectric.buildActivity(VideoCallActivity::class.java).setup().get()
        until("caller bound") { caller.pocService === a }
        caller.etPeer.setText("DEV-1")
        caller.btnStart.performClick()
        ringing(activity, "Unit 2").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("A connected") { a.videoCallManager.state.value == CallState.CONNECTED }
        // The last activity the application started must be DEV-1's video screen, opened with
        // DEV-2 as its peer.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.last()
        assertEquals(VideoCallActivity::class.java.name, started.component!!.className)
        assertEquals("DEV-2", started.getStringExtra("peer_id"))
    }

    @Test
    fun theActiveSpeakerShowsOnTheTalkArea() {
        val activity = startRegistered()
        val a = otherDevice()
        // DEV-2 taking the floor shows its name on DEV-1's talk area; releasing restores the idle
        // text.
        a.pressPtt(0)
        until("speaker on screen") { activity.binding.talkArea.text.toString() == "Unit 2 is speaking" }
        a.releasePtt()
        until("speaker gone") { activity.binding.talkArea.text.toString() == "Hold here to talk" }
    }

    @Test
    fun disablingTheDeviceGivesTheFloorBack() {
        val activity = startRegistered()
        touch(activity, MotionEvent.ACTION_DOWN)
        until("floor granted") { server.floorHolder("general") == "DEV-1" }
        // Stun must release the floor DEV-1 was granted and disable the PTT button; revive enables
        // it again.
        server.pushCommand("DEV-1", "c1", "stun", emptyMap())
        until("floor free") { server.floorHolder("general") == null && activity.binding.pttStateText.text == "PTT: idle" }
        assertFalse(activity.binding.pttButton.isEnabled)
        server.pushCommand("DEV-1", "c2", "revive", emptyMap())
        until("revived on screen") { activity.binding.pttButton.isEnabled && activity.binding.connectionText.text == "Registered" }
        assertEquals("Ready", activity.binding.statusText.text.toString())
    }

    @Test
    fun privateVoiceShowsPrivateListening() {
        val activity = startRegistered()
        val a = otherDevice()
        a.requestSelectiveCall("DEV-1", false)
        until("call on screen") { activity.binding.statusText.text.toString() == "Call with Unit 2" }
        // From here the recorder yields 320 bytes of value 1 every 10 ms, that is 160 samples of
        // 257 each, a non-silent input for DEV-2's PTT.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                b.fill(1, off, off + 320)
                return 320
            }
        })
        try {
            a.pressPtt(0)
            until("private listening on screen") { activity.binding.statusText.text.toString() == "Private call from Unit 2" }
        } finally {
            // Cleared in finally, so a failed wait does not leave this source in place for later
            // tests.
            ShadowAudioRecord.clearSource()
        }
    }
}
