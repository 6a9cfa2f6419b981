/*
 * Runs two registered PocService devices against the in-process server. A's microphone is fed from
 * the mic queue, and the listener keeps only non-silent writes to B's track. The first test checks
 * that 30 frames play on B unchanged and in order, and that releasing frees the floor and returns
 * both devices to idle. The second checks that a press while A holds the floor is denied and does
 * not start B's capture.
 */
package net.fenvebex.app

import android.media.AudioTrack
import app.audio.AudioEngine
import net.fenvebex.app.model.PttState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import testsupport.Platform
import testsupport.micFrom
import testsupport.until
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/** Two devices on the platform stand-in: A talks, B listens. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private lateinit var platform: Platform
    private val server get() = platform.server
    private val mic = ConcurrentLinkedQueue<ByteArray>()
    private val heard = CopyOnWriteArrayList<List<Byte>>()
    /**
     * This stays null until a test sets it, so no write is recorded before then; the denial test
     * never sets it.
     */
    private var listenerTrack: AudioTrack? = null
    private val trackListener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
        if (track === listenerTrack && data.any { it != 0.toByte() }) heard.add(data.toList())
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

    /** 10 ms of near-silence that differs per n (samples 0 or 1 pass the gain stages unchanged). */
    private fun frame(n: Int) = AudioEngine.shortsToBytes(ShortArray(160) { if (it < n) 1 else 0 })

    @Test
    fun talkReachesTheOtherDeviceInOrderAndReleaseFreesTheFloor() {
        val a = device("DEV-A", "tok-a")
        val b = device("DEV-B", "tok-b")
        // Taken before A talks, so no frame played on B's track is missed.
        listenerTrack = b.audioEngine.audioTrack
        val spoken = (1..30).map { frame(it) }
        // Frames are queued before the press; micFrom hands out one per 10 ms read once A records.
        mic.addAll(spoken)

        a.pressPtt(0)
        until("A granted") { a.pttState.value == PttState.GRANTED }
        until("B shows A speaking") { b.pttState.value == PttState.LISTENING && b.activeSpeaker.value == "Unit A" }
        until("B's track played every frame") { heard.size >= spoken.size }
        // This is equality, not containment: all 30 frames, in spoken order, and no other
        // non-silent write.
        assertEquals(spoken.map { it.toList() }, heard)

        a.releasePtt()
        until("floor free, both idle") {
            // Both devices are in group general, so release must clear that group's floor.
            server.floorHolder("general") == null && a.pttState.value == PttState.IDLE &&
                b.pttState.value == PttState.IDLE && b.activeSpeaker.value == null
        }
    }

    @Test
    fun pttIsDeniedWhileAnotherDeviceHoldsTheFloor() {
        val a = device("DEV-A", "tok-a")
        val b = device("DEV-B", "tok-b")
        // A talks with an empty mic queue: reads return nothing, yet A keeps the floor.
        a.pressPtt(0)
        until("B listening to A") { b.pttState.value == PttState.LISTENING }

        b.pressPtt(0)
        until("B denied") { b.pttState.value == PttState.DENIED }
        assertEquals("DEV-A", server.floorHolder("general"))
        assertEquals(PttState.GRANTED, a.pttState.value)
        // The denied device never started capture.
        assertEquals(false, b.audioEngine.isRecording)
    }
}
