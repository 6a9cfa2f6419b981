/*
 * Wraps native Opus encode and decode for 16 kHz mono audio in 10 ms frames. The library is loaded
 * once, on first use of the object, and loaded records the result. Every wrapper checks loaded and
 * a zero handle first, and returns 0L, null or false instead of calling native code. Encoder and
 * decoder handles are plain Long values owned by the caller, who must pass each one to the
 * matching destroy function. Only setEncoderBitrate catches native exceptions; the other wrappers
 * let them reach the caller.
 */
package net.fenvebex.app.audio

import android.util.Log

/**
 * OpusCodec — JNI 封装（对接原生库）
 *
 * 原生库名: pocradio_opus（loadLibrary 加载）
 *
 * 若原生库加载失败 → 编解码接口返回 0/null，由调用方回退到 PCM
 */
object OpusCodec {

    private const val TAG = "OpusCodec"

    // ── 码率 ──
    const val BITRATE = 24000
    // 编码复杂度
    const val COMPLEXITY = 5

    // ── 音频参数 ──
    const val SAMPLE_RATE = 16000
    const val CHANNELS = 1
    /**
     * 16000 samples/s × 0.010 s = 160 samples, and at 2 bytes per sample FRAME_BYTES = 320.
     */
    const val FRAME_SIZE = 160            // 10ms @ 16kHz
    const val FRAME_BYTES = FRAME_SIZE * 2  // 16-bit PCM

    /**
     * Sent as the application argument of nativeCreateEncoder; the native side decides what it
     * means.
     */
    const val APPLICATION_VOIP = 0

    // 原生库是否加载成功
    private var loaded = false

    /**
     * Catches Exception as well as UnsatisfiedLinkError; in both cases loaded stays false and
     * every wrapper takes its fallback return.
     */
    init {
        try {
            System.loadLibrary("pocradio_opus")
            loaded = true
            Log.i(TAG, "Opus native library loaded — 24kbps mode available")
        } catch (e: UnsatisfiedLinkError) {
            loaded = false
            Log.w(TAG, "Opus native library not available, will use PCM fallback")
        } catch (e: Exception) {
            loaded = false
            Log.w(TAG, "Opus init error: ${e.message}, will use PCM fallback")
        }
    }

    /**
     * Shows only whether loadLibrary succeeded; it does not call nativeIsAvailable.
     */
    fun isAvailable(): Boolean = loaded

    // ── JNI 原生方法 ──

    private external fun nativeCreateEncoder(
        sampleRate: Int,
        channels: Int,
        bitrate: Int,
        complexity: Int,
        application: Int,
    ): Long

    private external fun nativeCreateDecoder(
        sampleRate: Int,
        channels: Int,
    ): Long

    /** 原生层是否可用 */
    external fun nativeIsAvailable(): Boolean

    private external fun nativeEncode(
        encoderPtr: Long,
        pcmData: ByteArray,
        frameSize: Int,
    ): ByteArray

    private external fun nativeDecode(
        decoderPtr: Long,
        opusData: ByteArray,
        frameSize: Int,
    ): ByteArray

    private external fun nativeDecodeFec(
        decoderPtr: Long,
        prevFrame: ByteArray,
        prevLen: Int,
        frameSize: Int,
    ): ByteArray

    private external fun nativeDestroyEncoder(ptr: Long)
    private external fun nativeDestroyDecoder(ptr: Long)

    // ── 高层 Kotlin 封装 ──

    /** 创建 Opus 编码器（24 kbps，调用方需在 finally/release 中 destroy） */
    fun createEncoder(): Long {
        return createEncoder(BITRATE)
    }

    /** 创建 Opus 编码器（指定码率） */
    fun createEncoder(bitrate: Int): Long {
        // Returns 0L without creating anything when the library is missing; 0L is the value the
        // other wrappers treat as "no encoder".
        if (!loaded) return 0L
        return nativeCreateEncoder(SAMPLE_RATE, CHANNELS, bitrate, COMPLEXITY, APPLICATION_VOIP)
    }

    /**
     * 动态调整已创建编码器的码率。
     * @return true=调整成功，false=原生不可用/失败。
     */
    fun setEncoderBitrate(encoderPtr: Long, bitrate: Int): Boolean {
        // A false result covers three cases: library missing, zero handle, or a native exception.
        if (!loaded || encoderPtr == 0L) return false
        return try {
            nativeSetEncoderBitrate(encoderPtr, bitrate)
        } catch (e: Throwable) {
            Log.e(TAG, "setEncoderBitrate failed: ${e.message}")
            false
        }
    }

    /** JNI：调整编码器码率 */
    private external fun nativeSetEncoderBitrate(encoderPtr: Long, bitrate: Int): Boolean

    /** 创建 Opus 解码器（调用方需在 finally/release 中 destroy） */
    fun createDecoder(): Long {
        if (!loaded) return 0L
        return nativeCreateDecoder(SAMPLE_RATE, CHANNELS)
    }

    /** 编码 PCM → Opus */
    fun encode(encoderPtr: Long, pcmData: ByteArray): ByteArray? {
        if (!loaded || encoderPtr == 0L) return null
        // Always passes FRAME_SIZE, 160 samples, as the frame size, which is 320 bytes of 16-bit
        // mono PCM whatever pcmData holds.
        return nativeEncode(encoderPtr, pcmData, FRAME_SIZE)
    }

    /** 解码 Opus → PCM */
    fun decode(decoderPtr: Long, opusData: ByteArray): ByteArray? {
        if (!loaded || decoderPtr == 0L) return null
        return nativeDecode(decoderPtr, opusData, FRAME_SIZE)
    }

    /** 解码前一帧（FEC 恢复） */
    fun decodeFec(decoderPtr: Long, prevFrame: ByteArray, frameSize: Int = FRAME_SIZE): ByteArray? {
        // An empty previous frame gives null without a native call. prevLen is always the full
        // size of prevFrame.
        if (!loaded || decoderPtr == 0L || prevFrame.isEmpty()) return null
        return nativeDecodeFec(decoderPtr, prevFrame, prevFrame.size, frameSize)
    }

    /** 销毁编码器（释放 native 内存） */
    fun destroyEncoder(encoderPtr: Long) {
        // Ignores a zero handle; the handle passed in is not cleared, so the caller's copy still
        // holds the freed value.
        if (loaded && encoderPtr != 0L) nativeDestroyEncoder(encoderPtr)
    }

    /** 销毁解码器（释放 native 内存） */
    fun destroyDecoder(decoderPtr: Long) {
        if (loaded && decoderPtr != 0L) nativeDestroyDecoder(decoderPtr)
    }
}
