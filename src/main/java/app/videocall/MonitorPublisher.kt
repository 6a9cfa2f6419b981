package app.videocall

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.device.IceServer
import app.service.handlers.PocServiceTask
import kotlinx.coroutines.flow.MutableStateFlow
import net.fenvebex.app.PocService
import net.fenvebex.app.R
import org.json.JSONObject
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnection

/**
 * Remote monitoring: on the dispatcher's request the device publishes its camera and microphone to the dispatcher
 * (a headless WebRtcTransport that offers), applies the dispatcher's answer and candidates, switches camera and stops
 * on request. Everything runs on [handler] (the main thread).
 */
class MonitorPublisher(private val service: PocService) {
    @JvmField val handler = Handler(Looper.getMainLooper())
    /** The session being published, or null. */
    @JvmField val sessionId = MutableStateFlow<String?>(null)
    @JvmField var transport: WebRtcTransport? = null

    /** Starts publishing for the dispatcher's session (a running one is stopped first). */
    fun start(session: String, iceServers: List<IceServer>) {
        stop(sessionId.value ?: "")
        WebRtcTransport.dynamicIceServers = iceServers.map {
            PeerConnection.IceServer.builder(it.urls).setUsername(it.username ?: "").setPassword(it.credential ?: "").createIceServer()
        }
        val t = PocServiceTask(service, 0).invoke() as WebRtcTransport
        t.signalCallback = { type, sdp, ice ->
            val socket = service.deviceClient.socket
            when (type) {
                SignalType.ICE -> socket?.emit("monitor_ice", JSONObject().put("sessionId", session).put("candidate", ice))
                else -> socket?.emit("monitor_offer", JSONObject().put("sessionId", session).put("sdp", sdp))
            }
        }
        transport = t
        sessionId.value = session
        t.startCall(true, null)
        service.setStatusText(service.getString(R.string.sb_monitor_active), "warning")
        Log.i(TAG, "publishing for $session")
    }

    /** Mode 1: the dispatcher's answer; mode 0: one of its candidates. Other sessions' signals are ignored. */
    fun applySignal(session: String, payload: String, mode: Int) {
        if (session != sessionId.value) return
        val t = transport ?: return
        if (mode == 1) t.applyRemoteSignal(SignalType.ANSWER, payload, null)
        else t.applyRemoteSignal(SignalType.ICE, null, payload)
    }

    fun switchCamera() {
        (transport?.videoCapturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    fun stop(session: String) {
        if (sessionId.value == null || (session.isNotEmpty() && session != sessionId.value)) return
        try {
            transport?.release()
        } catch (e: Exception) {
            Log.e(TAG, "release failed", e)
        }
        transport = null
        sessionId.value = null
        service.setStatusText(service.getString(R.string.sb_monitor_stopped), "info")
    }

    companion object {
        const val TAG = "MonitorPublisher"
    }
}
