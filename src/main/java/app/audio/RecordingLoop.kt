/*
 * Drives audio capture. It starts the recorder, reads fixed 320-byte frames while `isRecording`
 * stays true, and passes each full or partial read to the engine's encoder. The finally block
 * always stops the recorder, however the loop ends.
 */
package app.audio

import android.media.AudioRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Continuous capture loop: reads 320-byte frames from [AudioEngine.audioRecord] and hands
 * each (copied) frame to [AudioEngine.encodeChunk]. It reaches the engine's record-side
 * state (`audioRecord`, `isRecording`, `encodeChunk`) directly.
 */
class RecordingLoop(private val scope: CoroutineScope, private val engine: AudioEngine) {

    suspend fun run() {
        try {
            // startRecording sits inside the try, so a failure there is logged and still reaches
            // stop in the finally block.
            engine.audioRecord?.startRecording()
            android.util.Log.i("AudioEngine", "Recording started — audioRecord.state=${engine.audioRecord?.state}")
            // One 320-byte capture frame
            val buffer = ByteArray(320)
            while (scope.isActive && engine.isRecording) {
                // read returns a byte count or a negative AudioRecord code. Only BAD_VALUE and
                // INVALID_OPERATION end the loop, and any other result leads to another read.
                val read = engine.audioRecord?.read(buffer, 0, buffer.size) ?: -1
                if (read == buffer.size) {
                    // Copy before handing off: this loop reuses `buffer` for the next read.
                    engine.encodeChunk(buffer.copyOf())
                } else if (read > 0) {
                    engine.encodeChunk(buffer.copyOfRange(0, read))  // partial read — handle it
                } else if (read == AudioRecord.ERROR_BAD_VALUE) {
                    android.util.Log.e("AudioEngine", "AudioRecord error: BAD_VALUE")
                    break
                } else if (read == AudioRecord.ERROR_INVALID_OPERATION) {
                    android.util.Log.e("AudioEngine", "AudioRecord error: INVALID_OPERATION")
                    break
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("AudioEngine", "Recording error", e)
        } finally {
            // However the loop ends, stop the recorder.
            try { engine.audioRecord?.stop() } catch (_: Exception) {}
            android.util.Log.i("AudioEngine", "Recording stopped")
        }
    }
}
