/*
 * Robolectric unit tests for the playback JitterBuffer and the Limiter. The buffer tests feed
 * sequence-numbered 320-byte frames and check poll order, the silence frame on underrun, and how
 * depth grows on a sequence gap, stays capped, shrinks after a long gap-free run and resets. The
 * limiter test checks that silence passes through unchanged and that gain moves up on soft input
 * and down on input at full scale.
 */
package app.audio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioBuffersTest {

    /**
     * A 320-byte frame whose every byte is n, so frames compare by content.
     */
    private fun frame(n: Int) = ByteArray(320) { n.toByte() }

    @Test
    fun jitterBufferPlaysInArrivalOrderThenSilence() {
        val jb = JitterBuffer()
        // An empty buffer returns the shared silenceFrame instance itself, hence assertSame rather
        // than an array compare.
        assertSame(JitterBuffer.silenceFrame, jb.poll())
        jb.put(0, frame(1)); jb.put(1, frame(2))
        assertArrayEquals(frame(1), jb.poll())
        assertArrayEquals(frame(2), jb.poll())
        assertSame(JitterBuffer.silenceFrame, jb.poll())
        // frames that come after an underrun are all played
        jb.put(2, frame(3)); jb.put(3, frame(4))
        assertArrayEquals(frame(3), jb.poll())
        assertArrayEquals(frame(4), jb.poll())
    }

    @Test
    fun jitterBufferDeepensOnGapAndShrinksAfterStableRun() {
        val jb = JitterBuffer()
        jb.put(10, frame(1))
        jb.put(12, frame(2))            // 11 lost
        // One missing sequence number raises depth straight to 3 and counts a single increase.
        assertEquals(3, jb.depth)
        assertEquals(1, jb.upCount)
        jb.put(20, frame(3))            // capped at maxDepth
        assertEquals(3, jb.depth)
        assertEquals(1, jb.upCount)
        for (seq in 21L..50L) jb.put(seq, frame(4))
        // Thirty gap-free frames, 21 through 50, lower depth by one step, to 2.
        assertEquals(2, jb.depth)
        assertEquals(1, jb.downCount)
        jb.put(-1, frame(5))            // no sequence: no adaptation
        assertEquals(2, jb.depth)
        jb.reset()
        assertEquals(1, jb.depth)
        assertSame(JitterBuffer.silenceFrame, jb.poll())
    }

    @Test
    fun limiterLeavesSilenceAndBoundsLoudSamples() {
        val limiter = Limiter(0.0, 0x1F)
        val quiet = ShortArray(160)
        assertSame(quiet, limiter.limit(quiet))
        assertEquals(1.0, limiter.gain, 0.0)

        val soft = ShortArray(160) { if (it % 2 == 0) 1300 else -1300 }
        limiter.limit(soft)
        assertEquals(1.3, limiter.gain, 1e-9)   // attack toward 2600/1300 = 2.0

        val loud = ShortArray(160) { if (it % 2 == 0) Short.MAX_VALUE else Short.MIN_VALUE }
        val out = limiter.limit(loud)
        assertTrue(out.all { it in Short.MIN_VALUE..Short.MAX_VALUE })
        assertTrue(limiter.gain < 1.3)            // released toward the lower bound
        // gained past full scale on both sides: soft-clipped outward, then bounded
        assertEquals(Short.MAX_VALUE, out[0])
        assertEquals(Short.MIN_VALUE, out[1])
    }
}
