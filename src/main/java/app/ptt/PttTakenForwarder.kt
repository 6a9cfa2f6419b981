package app.ptt

import android.util.Log
import net.fenvebex.app.model.PttState

/**
 * Floor taken by another device (channel, speakerId, speakerName): an idle or denied manager listens, then the
 * handler installed before it runs.
 */
class PttTakenForwarder(
    private val previous: Function3<Any?, Any?, Any?, Any?>?,
    private val manager: PttManager
) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(channel: Any?, speakerId: Any?, speakerName: Any?) {
        if (manager.state == PttState.IDLE || manager.state == PttState.DENIED) {
            manager.state = PttState.LISTENING
            manager.stateListener?.invoke(PttState.LISTENING, speakerName, null)
        }
        Log.d("PttManager", "floor taken on $channel by $speakerName, state=${manager.state}")
        previous?.invoke(channel, speakerId, speakerName)
    }
}
