package app.videocall

import android.util.Log
import org.webrtc.MediaConstraints
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * A local description was created (mode 1 offer, 2 answer): set it on the transport's connection and send it to the
 * peer through the transport's signal callback.
 */
class OfferHandler(private val mode: Int, private val transport: WebRtcTransport) : (SessionDescription) -> Unit {
    override fun invoke(desc: SessionDescription) {
        val pc = transport.peerConnection ?: return
        val type = if (mode == 1) SignalType.OFFER else SignalType.ANSWER
        pc.setLocalDescription(RemoteSdpObserver(desc) { transport.signalCallback?.invoke(type, desc.description, null) }, desc)
    }
}

/** Observer of createOffer (mode 1) / createAnswer (mode 2): hands the created description to its handler. */
class OfferSdpObserver(private val handler: OfferHandler, private val mode: Int) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) = handler(sdp)
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {
        Log.e("WebRtcTransport", "create ${if (mode == 1) "offer" else "answer"} failed: $error")
    }
    override fun onSetFailure(error: String?) {}
}

/** After the remote offer is set (mode 2): create the answer. */
class RemoteOfferHandler(private val mode: Int, private val transport: WebRtcTransport) : () -> Unit {
    override fun invoke() {
        transport.peerConnection?.createAnswer(OfferSdpObserver(OfferHandler(mode, transport), mode), MediaConstraints())
    }
}

/** Nothing follows once the remote answer is set. */
object SdpCallbacks : () -> Unit {
    override fun invoke() {}
}

/** Observer of set*Description: runs its callbacks once the description is set. */
class RemoteSdpObserver(private val desc: SessionDescription, private val callbacks: () -> Unit) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() = callbacks()
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {
        Log.e("WebRtcTransport", "set ${desc.type} failed: $error")
    }
}
