/*
 * Drives audio output. Each pass takes one 320-byte frame from the engine, optionally runs it
 * through the downlink limiter and a soft-saturating gain stage, passes the result to the echo
 * canceller as its far-end reference, and writes it to the track. All state lives on AudioEngine,
 * and `isPlaying` must already be true when run is called, or the loop exits at once.
 */
package app.audio

import net.fenvebex.app.audio.WebRtcApmProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Continuous playback loop: pulls 320-byte PCM frames from the engine, applies the
 * optional downlink AGC and manual gain, and writes them to [AudioEngine.audioTrack].
 * It touches the engine-owned state directly.
 */
class PlaybackLoop(private val scope: CoroutineScope, private val engine: AudioEngine) {

    suspend fun run() {
        // Counts only real frames, not fill writes, and paces the status log to one line per 500
        // frames.
        var framesWritten = 0L
        try {
            while (scope.isActive && engine.isPlaying) {
                val pcmFrame = engine.pullPlaybackFrame(320)
                if (pcmFrame != null) {
                    var toWrite = pcmFrame
                    // Optional downlink AGC through the engine's limiter.
                    if (engine.downlinkAgcEnabled && toWrite.size % 2 == 0) {
                        // Sample conversion needs an even byte count, so odd-sized frames skip
                        // both the AGC and the gain stages and are written unchanged.
                        val samples = AudioEngine.bytesToShorts(toWrite)
                        toWrite = AudioEngine.shortsToBytes(engine.downlinkLimiter.limit(samples))
                    }
                    // Apply manual playback gain. Unity gain = no work. Soft-saturate so
                    // boosts compress instead of hard-clipping.
                    if (engine.playbackGain > 1.001f && toWrite.size % 2 == 0) {
                        val shorts = AudioEngine.bytesToShorts(toWrite)
                        for (k in shorts.indices) {
                            // Gains at or below 1.001 skip this stage. For example, sample 8192 at
                            // gain 2 gives s ≈ 0.5 and is written as about 16384. Beyond ±1 the
                            // excess d maps to d/(2d+1), which stays below 0.5.
                            val s = shorts[k].toFloat() * engine.playbackGain / 32767f
                            val sat =
                                if (s > 1f) { val d = s - 1.0; d / (2.0 * d + 1.0) + 1.0 }
                                else if (s < -1f) { val d = -s - 1.0; -1.0 - d / (2.0 * d + 1.0) }
                                else s.toDouble()
                            // The clamp keeps the value inside the 16-bit range before it is
                            // narrowed to Short.
                            shorts[k] = (sat * 32767.0).toFloat()
                                .coerceIn(Short.MIN_VALUE.toFloat(), Short.MAX_VALUE.toFloat()).toInt().toShort()
                        }
                        toWrite = AudioEngine.shortsToBytes(shorts)
                    }
                    // Feed the played remote audio as the AEC far-end reference.
                    if (engine.aecProcessor === WebRtcApmProcessor) {
                        // Runs after AGC and gain, so the reference matches the bytes the track
                        // plays. The identity check passes only when the engine uses this
                        // processor object.
                        WebRtcApmProcessor.processReverse(toWrite)
                    }
                    engine.audioTrack?.write(toWrite, 0, toWrite.size)
                    framesWritten++
                    if (framesWritten % 500 == 0L) {
                        android.util.Log.i("AudioEngine", "Playback ${engine.jitterBuffer.describe()} elastic[conceal=${engine.concealer.concealCount}] gain=${engine.playbackGain} agc=${engine.downlinkAgcEnabled}")
                    }
                } else {
                    // No frame available — write the engine's fill buffer instead.
                    engine.audioTrack?.write(engine.scratchBuffer, 0, engine.scratchBuffer.size)
                }
            }
        } catch (e: Throwable) {
            android.util.Log.e("AudioEngine", "Playback error", e)
        } finally {
            // However the loop ends, reset the playing flag and stop the track.
            engine.isPlaying = false
            try { engine.audioTrack?.stop() } catch (_: Throwable) {}
            android.util.Log.i("AudioEngine", "Playback stopped (isPlaying reset to false)")
        }
    }
}
