package app.videocall

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.appcompat.app.AlertDialog
import app.service.handlers.PocServiceBinder
import net.fenvebex.app.PocService
import net.fenvebex.app.R
import net.fenvebex.app.video.VideoCallActivity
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
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.webrtc.Camera2Enumerator
import org.webrtc.PeerConnection.PeerConnectionState
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import testsupport.Platform

/** Video, full-duplex, selective and monitoring calls between two PocService instances through the platform stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    private lateinit var platform: Platform
    private val server get() = platform.server
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        platform = Platform()
        server.addDevice("DEV-A", "tok-a", "Unit A", "general")
        server.addDevice("DEV-B", "tok-b", "Unit B", "general")
        val cameras = shadowOf(ctx.getSystemService(CameraManager::class.java))
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
            cameras.addCamera(id, c)
        }
    }

    @After
    fun tearDown() {
        platform.stop()
    }

    /** Waits as the shared [testsupport.until] does, then idles the main looper once more. */
    private fun until(what: String, cond: () -> Boolean) {
        testsupport.until(what, cond = cond)
        ShadowLooper.idleMainLooper()
    }

    private fun device(id: String, token: String) = platform.device(id, token).also { ShadowLooper.idleMainLooper() }

    /** The device's call screen, bound to its service. */
    private fun callScreen(service: PocService, intent: Intent = Intent(ctx, VideoCallActivity::class.java)): VideoCallActivity {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            Intent(ctx, PocService::class.java), ComponentName(ctx, PocService::class.java), PocServiceBinder(service)
        )
        val activity = Robolectric.buildActivity(VideoCallActivity::class.java, intent).setup().get()
        until("bound") { activity.pocService === service }
        return activity
    }

    private fun remoteShown(service: PocService): Boolean {
        val t = service.videoCallManager.transport ?: return false
        return t.peerConnection?.connectionState() == PeerConnectionState.CONNECTED &&
            t.remoteRenderer is SurfaceViewRenderer && t.localRenderer != null
    }

    /** B answers the call ringing on it and its call screen opens on the intent the service started. */
    private fun acceptOn(b: PocService): VideoCallActivity {
        b.acceptIncomingCall()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("DEV-A", started.getStringExtra("peer_id"))
        return callScreen(b, started)
    }

    @Test
    fun pickPeerCallAcceptConnectAndEnd() {
        val a = device("DEV-A", "tok-a")
        val b = device("DEV-B", "tok-b")
        val screenA = callScreen(a)
        until("roster") { a.onlineDevices.value.any { it.first == "DEV-B" } }
        screenA.btnPickPeer.performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("DEV-B", screenA.etPeer.text.toString())

        screenA.btnStart.performClick()
        assertEquals(CallState.REQUESTING, a.videoCallManager.state.value)
        until("ringing on B") { b.videoCallManager.incoming.value == ("DEV-A" to "Unit A") }
        val screenB = acceptOn(b)
        until("media connected") { remoteShown(a) && remoteShown(b) }
        assertEquals(CallState.CONNECTED, a.videoCallManager.state.value)
        assertEquals(CallState.CONNECTED, b.videoCallManager.state.value)
        assertEquals(ctx.getString(R.string.call_state_connected), screenA.statusText.text.toString())
        assertEquals(ctx.getString(R.string.call_state_connected), screenB.statusText.text.toString())

        screenA.btnEnd.performClick()
        until("B ended") { b.videoCallManager.state.value == CallState.ENDED }
        assertEquals(CallState.ENDED, a.videoCallManager.state.value)
        assertNull(a.videoCallManager.transport)
        assertNull(b.videoCallManager.transport)
        assertEquals(ctx.getString(R.string.call_state_ended), screenB.statusText.text.toString())
    }

    @Test
    fun callingWithNoTargetShowsCallNoTarget() {
        val a = device("DEV-A", "tok-a")
        val screen = callScreen(a)
        screen.btnPickPeer.performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(ctx.getString(R.string.call_no_target), ShadowToast.getTextOfLatestToast())
        screen.btnStart.performClick()
        assertEquals("请填写对端设备ID", ShadowToast.getTextOfLatestToast())
        assertEquals(CallState.IDLE, a.videoCallManager.state.value)
    }

    @Test
    fun declinedOrUnansweredCallFailsOnTheCaller() {
        val a = device("DEV-A", "tok-a")
        val b = device("DEV-B", "tok-b")
        val screenA = callScreen(a)
        screenA.etPeer.setText("DEV-B")
        screenA.btnStart.performClick()
        until("ringing") { b.videoCallManager.incoming.value != null }
        b.declineIncomingCall("declined")
        until("A failed") { a.videoCallManager.state.value == CallState.FAILED }
        assertEquals(ctx.getString(R.string.call_state_failed), screenA.statusText.text.toString())

        screenA.btnStart.performClick()
        until("ringing again") { b.videoCallManager.incoming.value != null }
        // the ringing is seen before the auto-decline timer is posted: the clock moves on until it fires
        testsupport.until("A failed on timeout", PocService.AUTO_DECLINE_MS) { a.videoCallManager.state.value == CallState.FAILED }
        assertNull(b.videoCallManager.incoming.value)
        assertEquals(2, server.received.count { it == "video_call_reject:DEV-B" })
    }

    @Test
    fun callToAnOfflineDeviceFails() {
        val a = device("DEV-A", "tok-a")
        val screen = callScreen(a)
        screen.etPeer.setText("DEV-B")
        screen.btnStart.performClick()
        until("failed") { a.videoCallManager.state.value == CallState.FAILED }
    }

    @Test
    fun fullDuplexCallStartsAndEndsOnBothSides() {
        val a = device("DEV-A", "tok-a")
        val b = device("DEV-B", "tok-b")
        a.requestFullDuplexCall("DEV-B")
        until("pending answer on B") { b.fullDuplexPendingAnswer.value }
        assertEquals(ctx.getString(R.string.sb_full_duplex_incoming, "Unit A"), b.statusText.value)
        b.acceptIncomingCall()
        until("A in call") { a.fullDuplexSession.value != null }
        assertEquals("DEV-B", a.fullDuplexSession.value!!.peerId)
        assertEquals("DEV-A", b.fullDuplexSession.value!!.peerId)
        assertFalse(b.fullDuplexPendingAnswer.value)
        assertEquals(ctx.getString(R.string.sb_full_duplex_active, "Unit B"), a.statusText.value)
        assertTrue(a.fullDuplexAudio && b.fullDuplexAudio)

        a.endFullDuplexCall()
        until("both ended") { a.fullDuplexSession.value == null && b.fullDuplexSession.value == null }
        assertEquals(ctx.getString(R.string.sb_full_duplex_end, "ended"), a.statusText.value)
        assertEquals(ctx.getString(R.string.sb_full_duplex_end, "ended"), b.statusText.value)
        assertFalse(a.fullDuplexAudio || b.fullDuplexAudio)
    }

    @Test
    fun selectiveFullDuplexCallReachesBothAndEnds() {
        val a = device("DEV-A", "tok-a")
        val b = device("DEV-B", "tok-b")
        a.requestSelectiveCall("DEV-B", true)
        until("both in call") { a.fullDuplexAudio && b.fullDuplexAudio }
        assertEquals(ctx.getString(R.string.sb_selective_call, "Unit B"), a.statusText.value)
        assertEquals(ctx.getString(R.string.sb_selective_call, "Unit A"), b.statusText.value)
        a.endSelectiveCall("DEV-B")
        until("both ended") { !a.fullDuplexAudio && !b.fullDuplexAudio }
        assertEquals(ctx.getString(R.string.sb_selective_call_end, "ended"), b.statusText.value)
    }

    @Test
    fun monitorRequestPublishesSwitchesCameraAndStops() {
        val a = device("DEV-A", "tok-a")
        val session = server.requestMonitor("DEV-A")
        until("offer") { server.monitorOffers.containsKey(session) }
        assertTrue(server.monitorOffers[session]!!.contains("a=msid:stream local_video"))
        server.answerMonitor("DEV-A", session)
        val publisher = a.monitorPublisher
        until("publishing") { publisher.transport?.peerConnection?.connectionState() == PeerConnectionState.CONNECTED }
        assertEquals(ctx.getString(R.string.sb_monitor_active), a.statusText.value)
        assertTrue(server.monitorCandidates.isNotEmpty())

        val capturer = publisher.transport!!.videoCapturer as Camera2Enumerator.Capturer
        assertEquals("0", capturer.deviceName())
        server.switchMonitorCamera("DEV-A", session)
        until("switched") { capturer.deviceName() == "1" }

        server.stopMonitor("DEV-A", session)
        until("stopped") { publisher.sessionId.value == null }
        assertNull(publisher.transport)
        assertFalse(capturer.isCapturing)
        assertEquals(ctx.getString(R.string.sb_monitor_stopped), a.statusText.value)
    }
}
