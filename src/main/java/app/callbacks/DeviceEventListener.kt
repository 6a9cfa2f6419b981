package app.callbacks

import net.fenvebex.app.PocService
import net.fenvebex.app.R
import net.fenvebex.app.model.Channel
import net.fenvebex.app.model.ConnectionState
import net.fenvebex.app.model.PttState
import app.ptt.PttManager

/**
 * Four-argument device callbacks, one per kind. Kind 0: registered (deviceId, name, channel?, channels) on PocService.
 * Kind 1: incoming video call (callerId, callerName, callId, fromDispatch). Kind 2: incoming selective call
 * (callerId, callerName, priority, fullDuplex).
 * Kind 6: floor denied (channel, reason, speakerId?, speakerName?) on PttManager.
 */
class DeviceEventListener(private val kind: Int, private val owner: Any) : (Any?, Any?, Any?, Any?) -> Unit {
    fun onEvent(a: Any?, b: Any?, c: Any?, d: Any?) = invoke(a, b, c, d)

    override fun invoke(a: Any?, b: Any?, c: Any?, d: Any?) {
        when (kind) {
            0 -> {
                val service = owner as PocService
                val channels = (d as List<*>).map { it.toString() }
                if (service._deviceDisabled.value) service.exitDisabledState()
                if (channels.isNotEmpty()) service._channels.value = channels.map { Channel(it) }
                service._currentChannel.value = (c as String?) ?: channels.firstOrNull()
                service._connectionState.value = ConnectionState.REGISTERED
                service.setStatusText(service.getString(R.string.status_registered, b as String), "success")
                service.onRegistered()
            }
            1 -> (owner as PocService).videoCallManager.onIncoming(a as String, b as String, c as String, d as Boolean)
            2 -> (owner as PocService).onSelectiveCall(a as String, b as String, d as Boolean)
            6 -> {
                // floor denied (channel, reason, speakerId, speakerName): the request ends here
                val manager = owner as PttManager
                manager.requestJob?.cancel()
                synchronized(manager.bufferLock) { manager.pendingFrames.clear() }
                manager.stopRecording()
                manager.state = PttState.DENIED
                manager.stateListener?.invoke(PttState.DENIED, d, null)
            }
        }
    }
}
