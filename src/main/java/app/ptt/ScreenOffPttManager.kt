/*
 * Keeps push-to-talk working while the screen is off. start() creates a partial wake lock that is
 * not reference-counted, and registers a VolumeKeyObserver on the system settings (where the
 * music volume is kept), with its callbacks delivered on the main looper. stop() undoes both
 * steps and releases any held lock. The started flag makes repeated start or stop calls do
 * nothing. acquireWakeLock and releaseWakeLock act only once start() has created the lock.
 */
package app.ptt

import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope

class ScreenOffPttManager(
    @JvmField val context: Context,
    owner: LifecycleCoroutineScope?
) {
    /**
     * Set before any setup, so a failed observer registration still leaves the manager marked as
     * started.
     */
    @JvmField var started = false
    @JvmField var volumeKeyCallback: Function0<*>? = null
    @JvmField var lastEventMs = 0L
    @JvmField var wakeLock: PowerManager.WakeLock? = null
    @JvmField var volumeObserver: VolumeKeyObserver? = null
    @JvmField var savedVolume = 0

    companion object {
        private const val TAG = "ScreenOffPtt"
    }

    fun start() {
        if (started) return
        started = true

        // 1. 获取 PowerManager 和 WakeLock（息屏时保持 CPU 运行）
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // 注意：FULL_WAKE_LOCK 已废弃，但 PARTIAL_WAKE_LOCK 足够保持 CPU 运行
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "PoCRadio::PttWakeLock"
        )
        // With reference counting off, a single release() frees the lock however many acquire()
        // calls came before, which matches the isHeld checks used below.
        wakeLock?.setReferenceCounted(false)

        // 2. 注册音量键监听器
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Records the music-stream volume at the moment start() runs.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        // 使用 Handler 来接收 ContentObserver 回调
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        volumeObserver = VolumeKeyObserver(audioManager, this, handler)

        // 注册音量键观察者
        try {
            val contentResolver = context.contentResolver
            // Current Android keeps the music volume under per-device keys (volume_music_speaker,
            // volume_music_bt_a2dp, ...), not VOLUME_MUSIC, so the observer takes every system
            // setting and compares the music volume itself.
            contentResolver.registerContentObserver(
                android.provider.Settings.System.CONTENT_URI,
                true,
                volumeObserver!!
            )
            Log.d(TAG, "Volume key observer registered")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register volume observer: ${e.message}")
        }

        Log.i(TAG, "Screen-off PTT manager started")
    }

    fun stop() {
        if (!started) return
        started = false

        // 1. 取消注册音量键观察者
        volumeObserver?.let { observer ->
            try {
                context.contentResolver.unregisterContentObserver(observer)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister volume observer: ${e.message}")
            }
        }
        // Cleared even when unregistering failed, so the next start() always builds a fresh
        // observer.
        volumeObserver = null

        // 2. 释放 WakeLock
        releaseWakeLock()

        Log.i(TAG, "Screen-off PTT manager stopped")
    }

    // 获取 WakeLock
    fun acquireWakeLock() {
        try {
            wakeLock?.let {
                if (!it.isHeld) {
                    // The 65000 ms timeout frees the lock by itself if releaseWakeLock is never
                    // called. The isHeld check stops repeat calls from restarting that timeout.
                    it.acquire(65000) // 65 秒超时
                    Log.d(TAG, "WakeLock acquired for PTT")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire WakeLock: ${e.message}")
        }
    }

    // 释放 WakeLock
    fun releaseWakeLock() {
        try {
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                    Log.d(TAG, "WakeLock released")
                }
            }
        } catch (e: Exception) {
            // 忽略异常
        }
    }
}
