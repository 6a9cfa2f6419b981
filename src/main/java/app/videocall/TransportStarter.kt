package app.videocall

import android.view.ViewGroup
import org.webrtc.SurfaceViewRenderer

/**
 * Starts the manager's transport on the main thread: a WebRtcTransport on the attached views whose signals go to the
 * peer, started as caller (offer) or callee; then the signals buffered meanwhile are replayed.
 */
class TransportStarter(
    private val manager: VideoCallManager,
    private val container: ViewGroup,
    private val remote: SurfaceViewRenderer,
    private val caller: Boolean
) : Runnable {
    override fun run() {
        val transport = WebRtcTransport(manager.context)
        transport.signalCallback = { type, sdp, ice -> manager.sendLocalSignal(type, sdp, ice) }
        transport.attachSurfaces(container, remote)
        transport.startCallWithSpeakerphone(caller, null)
        // Signals that came while starting were buffered; they are replayed before any later one is applied.
        synchronized(manager) {
            manager.transport = transport
            manager.transportStarting = false
            manager.flushPending()
        }
    }
}
