package app.callbacks

import app.device.IceServer
import app.videocall.SignalType
import net.fenvebex.app.PocService
import net.fenvebex.app.R
import net.fenvebex.app.model.FullDuplexSession

/**
 * Two- and three-argument call callbacks of the device client, one per kind, on PocService:
 * 0/1 device online/offline (deviceId, name, channel); 2/3/4 video offer/answer/candidate (from, callId, payload);
 * 5 video end (from, callId, reason); 6 full-duplex granted (sessionId, targetId, targetName); 7 full-duplex incoming
 * (sessionId, callerId, callerName); 8 selective call granted (targetId, targetName, fullDuplex); 9 selective call
 * ended (targetId?, callerId?, reason); 10 monitor request (sessionId, iceServers).
 */
class CallEventHandler(private val service: PocService, private val kind: Int) :
    (Any?, Any?, Any?) -> Unit, (Any?, Any?) -> Unit {

    override fun invoke(a: Any?, b: Any?, c: Any?) {
        val calls = service.videoCallManager
        when (kind) {
            0 -> service._onlineDevices.value = service._onlineDevices.value.filter { it.first != a } + ((a as String) to (b as String))
            1 -> service._onlineDevices.value = service._onlineDevices.value.filter { it.first != a }
            // Signals of another call than the current one are dropped.
            2 -> if (b == calls.callId) calls.onRemoteSignal(SignalType.OFFER, c as String, null)
            3 -> if (b == calls.callId) calls.onRemoteSignal(SignalType.ANSWER, c as String, null)
            4 -> if (b == calls.callId) calls.onRemoteSignal(SignalType.ICE, null, c as String)
            5 -> if (b == calls.callId) calls.onRemoteEnd(c as String)
            6 -> {
                service._fullDuplexSession.value = FullDuplexSession(a as String, b as String, c as String)
                service.setStatusText(service.getString(R.string.sb_full_duplex_active, c), "active")
                service.enableFullDuplexAudio(true)
            }
            7 -> {
                service._fullDuplexIncoming.value = FullDuplexSession(a as String, b as String, c as String)
                service._fullDuplexPendingAnswer.value = true
                service.setStatusText(service.getString(R.string.sb_full_duplex_incoming, c), "warning")
                service.startIncomingRingtone()
                service.scheduleAutoDecline()
            }
            8 -> service.onSelectiveCall(a as String, b as String, c as Boolean)
            9 -> {
                service.setStatusText(service.getString(R.string.sb_selective_call_end, c), "neutral")
                service.enableFullDuplexAudio(false)
            }
        }
    }

    override fun invoke(a: Any?, b: Any?) {
        when (kind) {
            10 -> {
                @Suppress("UNCHECKED_CAST")
                val servers = b as List<IceServer>
                service.monitorPublisher.handler.post { service.monitorPublisher.start(a as String, servers) }
            }
        }
    }
}
