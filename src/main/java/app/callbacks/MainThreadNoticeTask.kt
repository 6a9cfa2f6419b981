package app.callbacks

import android.widget.Toast
import net.fenvebex.app.PocService
import net.fenvebex.app.R

/**
 * Runs on the service's main handler with the platform's answer to a channel join (apply_channel_result): a
 * granted join moves the current channel to the channel the answer names; either way the status line and a toast
 * show the answer.
 */
class MainThreadNoticeTask(
    private val service: PocService,
    private val message: String,
    private val ok: Boolean,
) : Runnable {
    override fun run() {
        if (ok) {
            service._currentChannel.value = message
            service.setStatusText(service.getString(R.string.sb_channel_joined, message), "success")
        } else {
            service.setStatusText(service.getString(R.string.sb_channel_refused, message), "danger")
        }
        Toast.makeText(service, message, Toast.LENGTH_SHORT).show()
    }
}
