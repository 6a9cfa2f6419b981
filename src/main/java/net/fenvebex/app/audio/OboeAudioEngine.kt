/*
 * Wraps a native duplex audio stream: create loads the library and gets a handle, start and stop
 * run the stream, and destroy stops it and then frees the handle. The native side calls
 * onInputFrame with captured frames and pullOutputFrame for playback data, and both are passed
 * straight to the host's encodeChunk and pullPlaybackFrame. Calls must go create, start, stop,
 * destroy; start without a handle returns -1. nativePtr and started are volatile so a value set on
 * one thread is seen on another.
 */
package net.fenvebex.app.audio

import android.util.Log
import app.audio.AudioEngine

/**
 * Oboe 双工音频引擎（JNI 包装）。
 *
 * native 层通过 onInputFrame 回传采集帧、通过 pullOutputFrame 拉取播放帧，二者均转交 host；
 * 原生库缺失或 native 调用异常时返回失败值，不向上抛出。
 */
class OboeAudioEngine(private val host: AudioEngine) {

    // ---- native 句柄 ----
    @Volatile
    private var nativePtr = 0L

    /**
     * True only after nativeStart returned 0; stop clears it.
     */
    @Volatile
    private var started = false

    // ===================== JNI API =====================
    private external fun nativeCreate(inputCb: Any, outputCb: Any): Long
    private external fun nativeDestroy(ptr: Long)
    private external fun nativeStart(ptr: Long): Int
    private external fun nativeStop(ptr: Long)

    // ===================== 对外接口 =====================

    /** 初始化 native 引擎句柄（必要时先加载原生库） */
    fun create(): Boolean {
        if (!ensureLoaded()) {
            Log.w(TAG, "Oboe native lib not available -> cannot create engine (fallback to AudioRecord/AudioTrack)")
            return false
        }
        return try {
            // Passes this object as both callbacks, so the native side reaches onInputFrame and
            // pullOutputFrame.
            nativePtr = nativeCreate(this, this)
            nativePtr != 0L
        } catch (e: Throwable) {
            Log.e(TAG, "nativeCreate failed: ${e.message}")
            // A handle of 0 is also treated as failure; start then returns -1.
            false
        }
    }

    /** 销毁 native 引擎（释放 native 内存） */
    fun destroy() {
        stop()
        if (nativePtr != 0L) {
            // Setting nativePtr to 0 makes a second destroy do nothing.
            try { nativeDestroy(nativePtr) } catch (_: Throwable) {}
            nativePtr = 0L
        }
    }

    /** 启动双工流。0=成功，-1=未创建，-2=native 异常，其余为 native 返回值 */
    fun start(): Int {
        if (nativePtr == 0L) return -1
        return try {
            val rc = nativeStart(nativePtr)
            // A non-zero native code returns unchanged and leaves started false. If nativeStart
            // throws, started keeps its old value.
            started = (rc == 0)
            rc
        } catch (e: Throwable) {
            Log.e(TAG, "nativeStart failed: ${e.message}")
            -2
        }
    }

    /** 停止双工流 */
    fun stop() {
        if (nativePtr != 0L) {
            try { nativeStop(nativePtr) } catch (_: Throwable) {}
        }
        started = false
    }

    fun isStarted(): Boolean = started

    // ===================== native 回调（由 JNI 调用） =====================

    /** native 输入回调：采集帧转交 host */
    fun onInputFrame(frame: ByteArray) {
        host.encodeChunk(frame)
    }

    /** native 输出回调：从 host 拉取指定字节数的播放帧 */
    fun pullOutputFrame(bytes: Int): ByteArray {
        return host.pullPlaybackFrame(bytes)
    }

    // ===================== native 加载 =====================

    companion object {
        private const val TAG = "OboeAudioEngine"

        @Volatile
        private var isNativeLoaded = false

        fun isAvailable(): Boolean = isNativeLoaded()

        fun isNativeLoaded(): Boolean = isNativeLoaded

        @Synchronized
        fun ensureLoaded(): Boolean {
            // A failed load is not remembered, so each later call tries loadLibrary again.
            // @Synchronized keeps two threads from loading at the same time.
            if (isNativeLoaded()) return true
            try {
                System.loadLibrary("pocradio_oboe")
                isNativeLoaded = true
            } catch (e: UnsatisfiedLinkError) {
                Log.e("OboeAudioEngine", "loadLibrary pocradio_oboe failed: ${e.message}")
                isNativeLoaded = false
            }
            return isNativeLoaded()
        }
    }
}
