/*
 * Checks store-and-forward and codec behaviour of PocService end to end. Each test registers real
 * services through Platform against the in-process server, feeds their microphones from the mic
 * queue and records every non-silent AudioTrack write. Frames are tagged by their content, so
 * heard turns a device's written buffers back into frame numbers, and the assertions compare those
 * sequences with what was spoken. setUp adds both devices to the server before any service
 * registers. tearDown removes the track listener, destroys the services, then clears the shared
 * microphone source.
 */
package net.fenvebex.app

import android.media.AudioTrack
import app.audio.AudioEngine
import net.fenvebex.app.model.AudioCodec
import net.fenvebex.app.model.ConnectionState
import net.fenvebex.app.model.PttState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import testsupport.Platform
import testsupport.micFrom
import testsupport.signIn
import testsupport.until
import java.util.concurrent.TimeUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/** Store-and-forward against the platform stand-in: missed voice, NACK resends, offline voice, codec switching. */
@RunWith(RobolectricTestRunner::class)
class StoreForwardTest {
    private lateinit var platform: Platform
    private val server get() = platform.server
    private val mic = ConcurrentLinkedQueue<ByteArray>()
    /**
     * Buffers are kept per track, so each device's playback stays apart. All-zero writes are left
     * out; every frame(n) with n of 1 or more passes, since it holds at least one sample of 1.
     */
    private val played = ConcurrentHashMap<AudioTrack, MutableList<List<Byte>>>()
    /**
     * Each buffer is copied into a list, so the stored frame does not change if the written array
     * is filled again.
     */
    private val trackListener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
        if (data.any { it != 0.toByte() }) played.getOrPut(track) { CopyOnWriteArrayList() }.add(data.toList())
    }

    @Before
    fun setUp() {
        platform = Platform()
        server.addDevice("DEV-A", "tok-a", "Unit A", "general")
        server.addDevice("DEV-B", "tok-b", "Unit B", "general")
        micFrom(mic)
        ShadowAudioTrack.addAudioDataListener(trackListener)
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(trackListener)
        platform.stop()
        ShadowAudioRecord.clearSource()
    }

    private fun device(id: String, token: String) = platform.device(id, token)

    /** What the device's track played, each frame as its n from [frame] (0: anything else). */
    private fun heard(s: PocService): List<Int> =
        (played[s.audioEngine.audioTrack] ?: emptyList()).map { f -> (1..30).firstOrNull { frame(it).toList() == f } ?: 0 }

    /** 10 ms of near-silence that differs per n (samples 0 or 1 pass the gain stages unchanged). */
    private fun frame(n: Int) = AudioEngine.shortsToBytes(ShortArray(160) { if (it < n) 1 else 0 })

    /**
     * Frames are queued before the press, so capture finds them as soon as it runs. Release waits
     * until the server has counted at least that many voice_data messages from DEV-A, so it cannot
     * cut off the tail. The count covers every such message received in the test, not just this
     * talk.
     */
    private fun talk(a: PocService, spoken: List<ByteArray>) {
        mic.addAll(spoken)
        a.pressPtt(0)
        until("A granted") { a.pttState.value == PttState.GRANTED }
        until("A's frames relayed") { server.received.count { it == "voice_data:DEV-A" } >= spoken.size }
        a.releasePtt()
    }

    @Test
    fun voiceSpokenWhileBWasOfflinePlaysWhenBComesBack() {
        // B's service is created only after A has released, so anything B plays reached it after
        // its registration.
        val a = device("DEV-A", "tok-a")
        val spoken = (1..20).map { frame(it) }
        talk(a, spoken)

        val b = device("DEV-B", "tok-b")
        until("B played the missed voice") { heard(b).size >= spoken.size }
        // This is an exact list: 20 buffers, in spoken order, with no other non-silent write on
        // B's track.
        assertEquals((1..20).toList(), heard(b))
        until("B's status") { b.statusText.value == b.getString(R.string.sb_offline_played) }
    }

    @Test
    fun aGapMakesBNackAndTheResentFramesPlayInOrder() {
        val a = device("DEV-A", "tok-a")
        val b = device("DEV-B", "tok-b")
        // Frames 5 and 6 are lost on the way to DEV-B, leaving the gap that B must fill.
        server.loseVoiceFrame("DEV-B", 5)
        server.loseVoiceFrame("DEV-B", 6)
        val spoken = (1..10).map { frame(it) }
        talk(a, spoken)

        until("B played every frame") { heard(b).size >= spoken.size }
        // Both missing frames are requested in a single NACK.
        assertEquals(1, server.received.count { it == "voice_nack:DEV-B" })
        val order = heard(b)
        // The set check lets the resent frames play after later ones. The filter then requires 5
        // before 6, each exactly once.
        assertEquals((1..10).toSet(), order.toSet())
        assertEquals(listOf(5, 6), order.filter { it == 5 || it == 6 })

        // The quality report covers the window: 2 NACKed of the 8 frames received live
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        until("B reported its loss rate") { "DEV-B:0.25" in server.qualityReports }
    }

    @Test
    fun voiceRecordedOfflineIsSentOnReconnectAndPlaysOnB() {
        val a = device("DEV-A", "tok-a")
        val b = device("DEV-B", "tok-b")
        // Only A loses its connection; B stays registered.
        server.dropConnection("DEV-A")
        // the teardown sets DISCONNECTED first and resets PTT and audio after it: wait for its end
        until("A offline") { a.connectionState.value == ConnectionState.DISCONNECTED && a.audioResetPending }
        val spoken = (1..10).map { frame(it) }
        mic.addAll(spoken)
        a.pressPtt(0)
        // An empty queue only means that a read took the last frame. The 50 ms wait gives A time
        // to handle that frame before release.
        until("A recorded offline") { mic.isEmpty() }
        Thread.sleep(50)
        a.releasePtt()
        // Nothing reaches B while A is offline.
        assertEquals(0, heard(b).size)

        // Both services share one process's preferences: A registers again under its own id
        signIn("DEV-A", "tok-a")
        // Moves the main looper 2 s ahead, so delayed main-looper tasks due within that time run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        until("B played the offline voice") { heard(b).size >= spoken.size }
        assertEquals((1..10).toList(), heard(b))
        // After the stored voice has gone out, A's status shows the offline-sent text.
        assertEquals(a.getString(R.string.sb_offline_sent), a.statusText.value)
    }

    @Test
    fun codecDowngradeAndUpgradeSwitchTheEngineAndStatus() {
        val a = device("DEV-A", "tok-a")
        // A push at 12000 only lowers the engine bitrate and shows weak network. A second push at
        // 6000 moves capture to AMR-NB. The upgrade to 24000 asks for Opus.
        server.pushCodecDowngrade("DEV-A", 12000, 0.1)
        until("weak network") { a.statusText.value == a.getString(R.string.sb_weak_network) }
        assertEquals(12000, a.audioEngine.bitrate)

        server.pushCodecDowngrade("DEV-A", 6000, 0.3)
        until("AMR") { a.statusText.value == a.getString(R.string.sb_codec_amr) }
        assertEquals(AudioCodec.AMR_NB, a.audioEngine.captureCodec)

        server.pushCodecUpgrade("DEV-A", 24000)
        until("Opus") { a.statusText.value == a.getString(R.string.sb_codec_opus) }
        // Opus's native library is absent here, so the engine's switch to Opus falls back to PCM, its start codec
        assertTrue(a.audioEngine.captureCodec == AudioCodec.PCM)
    }
}
