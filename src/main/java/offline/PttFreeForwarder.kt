package offline

import app.ptt.PttManager
import net.fenvebex.app.model.PttState

/** Floor events with one argument for PttManager, then the handler installed before. Kind 2: floor free (channel). */
class PttFreeForwarder(
    private val previous: Function1<Any?, Any?>?,
    private val kind: Int,
    private val manager: PttManager
) : (Any?) -> Unit {
    override fun invoke(channel: Any?) {
        when (kind) {
            2 -> if (manager.state == PttState.LISTENING || manager.state == PttState.DENIED) {
                manager.state = PttState.IDLE
                manager.stateListener?.invoke(PttState.IDLE, null, null)
            }
        }
        previous?.invoke(channel)
    }
}
