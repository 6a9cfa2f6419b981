package app.ptt

import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.SystemClock

/**
 * ScreenOffPttManager's watch on the music volume: with the screen off a volume key press changes it. The press
 * puts the volume back to the one saved at start and toggles PTT (the manager's volumeKeyCallback); PocService holds the
 * wake lock while the device talks. Our own restore, and presses within [DEBOUNCE_MS] of the last one, do nothing.
 */
class VolumeKeyObserver(
    private val audioManager: AudioManager,
    private val manager: ScreenOffPttManager,
    handler: Handler
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (volume == manager.savedVolume) return
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, manager.savedVolume, 0)
        val now = SystemClock.uptimeMillis()
        if (manager.lastEventMs != 0L && now - manager.lastEventMs < DEBOUNCE_MS) return
        manager.lastEventMs = now
        manager.volumeKeyCallback?.invoke()
    }

    companion object {
        const val DEBOUNCE_MS = 500L
    }
}
