/*
 * Starts GatewayService by its explicit component, with GW-1 signed in on channel general. Its
 * line input comes from a ShadowAudioRecord source whose level follows the loud flag. The test
 * switches that level on and off, then sends the PTT broadcasts. After each step it checks who
 * holds the general floor and how many voice frames the server has counted.
 */
package net.fenvebex.app

import android.content.Intent
import net.fenvebex.app.model.ConnectionState
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import testsupport.Platform
import testsupport.signIn
import testsupport.until

/** The analog-radio gateway on the platform stand-in: loud input or the external PTT takes the floor and streams. */
@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {
    private lateinit var platform: Platform
    private val server get() = platform.server
    private var gateway: ServiceController<GatewayService>? = null
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Written by the test thread and read on whichever thread calls readInByteArray, so it is
     * volatile for the switch to be seen there.
     */
    @Volatile private var loud = false

    @Before
    fun setUp() {
        System.setProperty("robolectric.bindRealServices", "true")
        platform = Platform()
        server.addDevice("GW-1", "tok-gw", "Radio Gateway", "general")
        signIn("GW-1", "tok-gw")
        // the radio's audio at the line input: 10 ms frames, loud (RMS 3000) or silent
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                // Sleeping paces each read like a real 10 ms capture instead of returning frames
                // as fast as they are asked for.
                Thread.sleep(10)
                // Writes size/2 little-endian 16-bit samples alternating +3000 and -3000, so every
                // sample has magnitude 3000 and the RMS is 3000. For -3000 the low byte is 0x48
                // and the high byte 0xF4, since -3000 shr 8 is -12.
                for (i in 0 until size / 2) {
                    val v = if (loud) (if (i % 2 == 0) 3000 else -3000) else 0
                    b[off + 2 * i] = v.toByte()
                    b[off + 2 * i + 1] = (v shr 8).toByte()
                }
                return size
            }
        })
    }

    @After
    fun tearDown() {
        // The service is destroyed and its posted work run before the audio source is cleared and
        // the platform stopped.
        gateway?.destroy()
        ShadowLooper.idleMainLooper()
        ShadowAudioRecord.clearSource()
        platform.stop()
    }

    @Test
    fun loudInputAndExternalPttTakeTheFloorAndStreamSilenceAndPttUpFreeIt() {
        // started as the external radio interface starts it: by its component, from outside the app
        val start = Intent().setClassName(app.packageName, GatewayService::class.java.name)
        // The service must be exported for a start from outside the app to reach it.
        assertTrue(app.packageManager.resolveService(start, 0)!!.serviceInfo.exported)
        gateway = Robolectric.buildService(GatewayService::class.java, start).create().startCommand(0, 1)
        val gw = gateway!!.get()
        until("bridged to a registered PocService") { gw.pocService?.connectionState?.value == ConnectionState.REGISTERED }

        loud = true
        until("floor taken, frames relayed") { server.floorHolder("general") == "GW-1" && server.voiceFrames("general") >= 20 }
        loud = false
        until("floor free after the hangover") { server.floorHolder("general") == null }

        // Baseline, so the PTT check needs 20 new frames; loud is false from here, so those frames
        // come while the input is silent.
        val before = server.voiceFrames("general")
        app.sendBroadcast(Intent(GatewayService.ACTION_PTT_DOWN))
        until("external PTT holds the floor and streams") {
            server.floorHolder("general") == "GW-1" && server.voiceFrames("general") >= before + 20
        }
        app.sendBroadcast(Intent(GatewayService.ACTION_PTT_UP))
        until("floor free") { server.floorHolder("general") == null }
    }
}
