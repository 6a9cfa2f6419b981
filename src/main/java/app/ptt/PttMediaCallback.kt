package app.ptt

import android.content.Intent
import android.media.session.MediaSession
import android.view.KeyEvent
import app.service.BtPttKey

/**
 * Media buttons of the "PoCRadioPTT" session: a PTT key (F1, BUTTON_1..16) talks while held; the play/pause and
 * headset-hook click, which gives no hold, toggles talking.
 */
class PttMediaCallback(private val manager: BluetoothPttManager) : MediaSession.Callback() {
    private var toggledOn = false

    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        @Suppress("DEPRECATION") // the typed getParcelableExtra exists from API 33 only
        val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            ?: return super.onMediaButtonEvent(mediaButtonIntent)
        val listener = manager.onPttListener
        when {
            BluetoothPttManager.mediaKeyCodes.contains(event.keyCode) -> {
                if (event.repeatCount > 0) return true
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> listener?.invoke(BtPttKey.PTT_DOWN)
                    KeyEvent.ACTION_UP -> listener?.invoke(BtPttKey.PTT_UP)
                }
            }
            BluetoothPttManager.playPauseKeyCodes.contains(event.keyCode) -> {
                if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return true
                toggledOn = !toggledOn
                listener?.invoke(if (toggledOn) BtPttKey.PTT_DOWN else BtPttKey.PTT_UP)
            }
            else -> return super.onMediaButtonEvent(mediaButtonIntent)
        }
        return true
    }
}
