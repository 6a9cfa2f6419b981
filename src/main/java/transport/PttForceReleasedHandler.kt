package transport

import android.util.Log
import app.ptt.PttManager

/** Floor taken away by the platform (channel, reason, by): recording stops and the manager returns to idle. */
class PttForceReleasedHandler(private val manager: PttManager) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(channel: Any?, reason: Any?, by: Any?) {
        Log.w("PttManager", "floor force-released on $channel: $reason by $by")
        manager.reset()
    }
}
