/*
 * Applies one UI update to VideoCallActivity, picked by mode: for mode 8 the value is cast to
 * CallState and the status text is set to that state's string; other modes do nothing.
 */
package ui

import app.videocall.CallState
import net.fenvebex.app.R
import net.fenvebex.app.video.VideoCallActivity

/** UI updates run on the main thread, by mode. Mode 8: VideoCallActivity shows the call state. */
class UiUpdateRunnable(private val activity: VideoCallActivity, private val mode: Int, private val value: Any?) : Runnable {
    override fun run() {
        when (mode) {
            8 -> activity.statusText.text = activity.getString(
                when (value as CallState) {
                    CallState.IDLE -> R.string.call_state_idle
                    CallState.REQUESTING -> R.string.call_state_requesting
                    CallState.CONNECTED -> R.string.call_state_connected
                    CallState.ENDED -> R.string.call_state_ended
                    CallState.FAILED -> R.string.call_state_failed
                }
            )
        }
    }
}
