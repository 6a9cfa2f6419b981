/*
 * Robolectric tests of AudioEngine driven through the shadow AudioRecord and AudioTrack. Capture
 * reads frames from a queued microphone source and checks that each packet sent to uplinkTransport
 * is tag byte 2 plus the frame, in order. Playback tests enqueue tagged frames, watch non-silent
 * writes to the engine's track, and pull frames directly to check dropping of repeated sequences
 * or content, the concealment fade-out, short-frame padding and the repeat guard's memory past its
 * limit.
 */
package app.audio

import android.media.AudioTrack
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AudioEngineTest {
    /**
     * Gives the engine a lifecycleScope that is active, since the registry is set to RESUMED.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }.apply { registry.currentState = Lifecycle.State.RESUMED }

    private val engine = AudioEngine(RuntimeEnvironment.getApplication(), owner.lifecycleScope)
    private val written = CopyOnWriteArrayList<ByteArray>()
    /**
     * Keeps only non-silent writes to the engine's own track, copying the data, so silent padding
     * and other tracks are not counted.
     */
    private val trackListener = ShadowAudioTrack.OnAudioDataWrittenListener { track: AudioTrack, data: ByteArray, _ ->
        if (track === engine.audioTrack && data.any { it != 0.toByte() }) written.add(data.copyOf())
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(trackListener)
        engine.release()
        ShadowAudioRecord.clearSource()
    }

    /**
     * Polls for up to five seconds, idling the main looper between checks so posted work runs,
     * then asserts the condition one last time.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertTrue(cond())
    }

    @Test
    fun capturedChunksLeaveAsPcmTaggedTwoInOrder() {
        val mic = ConcurrentLinkedQueue((1..6).map { quietFrame(it) })
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                // Once the queue is empty the source sleeps briefly and reports 0 bytes instead of
                // blocking.
                val f = mic.poll() ?: run { Thread.sleep(5); return 0 }
                System.arraycopy(f, 0, b, off, f.size); return f.size
            }
        })
        val sent = CopyOnWriteArrayList<ByteArray>()
        engine.uplinkTransport = { packet: ByteArray -> sent.add(packet); Unit }
        assertTrue(engine.init())
        engine.startRecording()
        waitFor { sent.size == 6 }
        engine.stopRecording()
        // Packet i is tag byte 2 followed by frame i+1, so frames leave unchanged and in capture
        // order.
        sent.forEachIndexed { i, p -> assertArrayEquals(byteArrayOf(2) + quietFrame(i + 1), p) }
    }

    @Test
    fun enqueuedRemoteFramesPlayOnTheTrackInOrderAndRepeatsAreDropped() {
        ShadowAudioTrack.addAudioDataListener(trackListener)
        assertTrue(engine.init())
        for (seq in 1L..4L) engine.enqueuePlayback(byteArrayOf(2) + quietFrame(seq.toInt()), "pcm", seq, false)
        engine.enqueuePlayback(byteArrayOf(2) + quietFrame(9), "pcm", 3, false)      // seq already played
        engine.enqueuePlayback(byteArrayOf(2) + quietFrame(4), "pcm", 5, false)      // same content again
        waitFor { written.size >= 4 }
        // Extra wait so that a late fifth write would show up before the count of exactly four is
        // checked.
        Thread.sleep(100)
        assertEquals(4, written.size)
        written.forEachIndexed { i, f -> assertArrayEquals(quietFrame(i + 1), f) }
    }

    @Test
    fun concealmentFadesOutAndStaysSilentUntilTheNextFrame() {
        engine.jitterBuffer.put(0, ByteArray(320) { if (it % 2 == 0) 0x10 else 0x27 })   // 10000
        // This first pull returns the stored frame; the twelve pulls after it find the buffer
        // empty and exercise concealment.
        engine.pullPlaybackFrame(320)
        val peaks = (1..12).map { engine.pullPlaybackFrame(320)?.let { peak(it) } }
        // The first concealed frame peaks at 9999, just below the last real sample value.
        assertEquals(9999, peaks[0])
        assertTrue(peaks.subList(1, 6).zipWithNext().all { (a, b) -> a!! > b!! })
        // From the seventh concealed pull on, the engine returns null rather than a frame.
        assertTrue(peaks.drop(6).all { it == null })
    }

    @Test
    fun aShortFrameDoesNotSilenceTheFramesAfterIt() {
        engine.jitterBuffer.put(-1, quietFrame(3).copyOf(160))
        // A 160-byte frame is zero-padded to the requested 320 bytes.
        assertArrayEquals(quietFrame(3).copyOf(160) + ByteArray(160), engine.pullPlaybackFrame(320))
        for (n in 4..6) engine.jitterBuffer.put(-1, quietFrame(n))
        for (n in 4..6) assertArrayEquals(quietFrame(n), engine.pullPlaybackFrame(320))
    }

    @Test
    fun theRepeatGuardRemembersTheNewestFramesPastItsLimit() {
        for (n in 1..401) engine.enqueuePlayback(byteArrayOf(2) + distinctFrame(n), "pcm", n.toLong(), false)
        // insertCount is read after 401 distinct frames, so the repeat of frame 401 can be shown
        // to add nothing.
        val stored = engine.jitterBuffer.insertCount
        engine.enqueuePlayback(byteArrayOf(2) + distinctFrame(401), "pcm", 402, false)      // same content again
        assertEquals(stored, engine.jitterBuffer.insertCount)
    }

    private fun distinctFrame(n: Int) = AudioEngine.shortsToBytes(ShortArray(160) { if (it == 0) n.toShort() else 0 })

    private fun peak(f: ByteArray) = AudioEngine.bytesToShorts(f).maxOf { it.toInt() }

    /** 10 ms of near-silence (samples 0 or 1, so gain stages leave it as is) that differs per n. */
    private fun quietFrame(n: Int) = AudioEngine.shortsToBytes(ShortArray(160) { if (it < n) 1 else 0 })
}
