package net.fenvebex.app.audio

import android.media.audiofx.NoiseSuppressor
import android.util.Log

/**
 * NoiseSuppressorHelper — 系统 NoiseSuppressor + RNNoise 降噪。
 *
 * RNNoise 原生库不可用或处理异常时，输入帧原样透传。
 */
class NoiseSuppressorHelper {

    companion object {
        private const val TAG = "NoiseSuppressorHelper"

        /** RNNoise 原生库是否加载成功 */
        @JvmField
        var nativeLoaded = false

        /**
         * Runs once, when the companion is first used. A load failure is not fatal:
         * processPcmFrame then returns its input unchanged.
         */
        init {
            try {
                System.loadLibrary("pocradio_rnnoise")
                nativeLoaded = true
                Log.i(TAG, "RNNoise native lib loaded (real RNN denoise ready)")
            } catch (e: UnsatisfiedLinkError) {
                nativeLoaded = false
                Log.w(TAG, "RNNoise native lib unavailable, fallback to passthrough: " + e.message)
            }
        }

        // ── JNI ──────────────────────────────────────────────────────────────

        /** RNNoise 降噪：输入 16-bit PCM，返回降噪后的 16-bit PCM */
        @JvmStatic
        external fun rnnoiseProcess(input: ShortArray): ShortArray

        /** 释放 RNNoise 状态 */
        @JvmStatic
        external fun rnnoiseDestroy()
    }

    private var ns: NoiseSuppressor? = null

    fun enable(audioSessionId: Int) {
        // Releases first so calling enable again does not leak the previous NoiseSuppressor. This
        // also destroys RNNoise state.
        release()
        // 系统 NS
        try {
            if (NoiseSuppressor.isAvailable()) {
                // ns stays null when the platform reports no NoiseSuppressor. It attaches to the
                // recording's audio session (AudioRecord.getAudioSessionId()).
                ns = NoiseSuppressor.create(audioSessionId)
            }
        } catch (e: Exception) {
            Log.w(TAG, "System NoiseSuppressor unavailable: " + e.message)
        }
    }

    /**
     * RNNoise 降噪。
     *
     * @param input 16-bit PCM 帧
     * @return 降噪后数据；原生库不可用/处理异常时回退原值通过
     */
    fun processPcmFrame(input: ShortArray): ShortArray {
        // Without the native library, calling the external method would throw
        // UnsatisfiedLinkError.
        if (!nativeLoaded) return input
        return try {
            rnnoiseProcess(input)
        } catch (e: Throwable) {
            Log.e(TAG, "rnnoiseProcess failed, passthrough", e)
            input
        }
    }

    fun release() {
        try {
            ns?.release()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing NoiseSuppressor", e)
        }
        ns = null
        // The guard keeps rnnoiseDestroy from being called when the library was never bound.
        if (nativeLoaded) {
            try {
                rnnoiseDestroy()
            } catch (e: Exception) {
                Log.e(TAG, "Error destroying RNNoise state", e)
            }
        }
    }
}
