/*
 * Wraps a native audio processing module as an AecProcessor. The library loads once, when the
 * object is first used. init creates a native handle, processReverse feeds far-end audio and
 * process cleans near-end frames, and release frees the handle. While there is no handle, process
 * returns its frame unchanged and processReverse does nothing.
 */
package net.fenvebex.app.audio

import android.util.Log

/**
 * AEC processor backed by WebRTC's AudioProcessingModule (libpocradio_webrtc_apm.so).
 * Frames pass through unchanged when the native library or the APM handle is unavailable.
 */
object WebRtcApmProcessor : AecProcessor {
    private const val TAG = "WebRtcApm"
    private const val LIB = "pocradio_webrtc_apm"
    override val name = "webrtc"

    /**
     * Evaluated once when the object initialises. Any Throwable from loading leaves this false,
     * and then init returns before touching native code.
     */
    private val nativeLoaded: Boolean = try {
        System.loadLibrary(LIB); Log.i(TAG, "native lib $LIB loaded"); true
    } catch (e: Throwable) {
        Log.w(TAG, "native lib $LIB not loaded (${e.message}) — WebRTC AEC disabled, fallback to system")
        false
    }

    /**
     * Zero means no native instance. It is volatile so a handle set or cleared on one thread is
     * seen by other threads calling process.
     */
    @Volatile private var handle: Long = 0L

    // JNI bindings to the native APM.
    private external fun nativeInit(sampleRate: Int, frameSamples: Int, channels: Int): Long
    private external fun nativeProcessStream(nativeHandle: Long, near: ByteArray): ByteArray?
    private external fun nativeProcessReverse(nativeHandle: Long, far: ByteArray)
    private external fun nativeClose(nativeHandle: Long)

    fun init(sampleRate: Int, frameSamples: Int, channels: Int) {
        if (!nativeLoaded) return
        try { handle = nativeInit(sampleRate, frameSamples, channels); Log.i(TAG, "APM init handle=$handle") }
        catch (e: Throwable) { Log.e(TAG, "nativeInit failed", e); handle = 0L }
    }

    /**
     * Reflects only whether the library loaded, not whether init produced a handle, so frames can
     * still pass through unchanged while this is true.
     */
    override val isAvailable: Boolean get() = nativeLoaded
    override fun process(frame: ByteArray): ByteArray {
        if (handle == 0L) return frame  // passthrough when the APM is not initialized
        // A null result from native code also falls back to the unprocessed frame.
        return try { nativeProcessStream(handle, frame) ?: frame } catch (e: Throwable) { Log.e(TAG, "nativeProcessStream failed", e); frame }
    }
    fun processReverse(far: ByteArray) {
        if (handle == 0L) return
        try { nativeProcessReverse(handle, far) } catch (e: Throwable) { Log.e(TAG, "nativeProcessReverse failed", e) }
    }
    override fun release() {
        // Close errors are ignored and the handle is zeroed anyway, so a second release does
        // nothing.
        if (handle != 0L) { try { nativeClose(handle) } catch (_: Throwable) {}; handle = 0L }
    }
}
