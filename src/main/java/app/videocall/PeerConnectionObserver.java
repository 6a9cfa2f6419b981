/*
 * Receives PeerConnection events for one WebRtcTransport and turns the few that matter into calls
 * back into that transport. Remote video can arrive through onAddStream, onAddTrack or onTrack, and
 * all three send the track to WebRtcTransport.attachRemoteSink. That means one track may be
 * delivered more than once and the receiver has to tolerate it. Each local ICE candidate is
 * written as JSON and passed to the transport's signalCallback as SignalType.ICE. Every other event
 * is only logged under the transport's tag.
 */
package app.videocall;

import android.util.Log;

import java.util.List;

import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoTrack;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONException;
import org.json.JSONObject;

public final class PeerConnectionObserver implements PeerConnection.Observer {
    /**
     * Supplies the log tag, the signal callback and the target of remote video tracks; all are
     * read on each event, not cached.
     */
    public final WebRtcTransport transport;

    public PeerConnectionObserver(WebRtcTransport transport) {
        this.transport = transport;
    }

    @Override
    public final void onAddStream(MediaStream mediaStream) {
        List<VideoTrack> list;
        VideoTrack track;
        // Only the first video track of the stream is used; a null stream, a null list or an empty
        // list is ignored.
        if (mediaStream != null && (list = mediaStream.videoTracks) != null && (track = (list.isEmpty() ? null : list.get(0))) != null) {
            WebRtcTransport.attachRemoteSink(this.transport, track);
        }
    }

    @Override
    public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
        MediaStreamTrack track;
        if (rtpReceiver != null) {
            track = rtpReceiver.track();
        } else {
            track = null;
        }
        // Audio tracks and a null receiver both fail the instanceof test, so only video reaches
        // the transport.
        if (track instanceof VideoTrack) {
            WebRtcTransport.attachRemoteSink(this.transport, (VideoTrack) track);
        }
    }

    @Override
    public final void onConnectionChange(PeerConnection.PeerConnectionState peerConnectionState) {
        Log.d(this.transport.logTag, "PC state: " + peerConnectionState);
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
        Log.d(this.transport.logTag, "onDataChannel");
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        // A null candidate is dropped before anything is logged or signalled.
        if (iceCandidate == null) {
            return;
        }
        WebRtcTransport transport = this.transport;
        String tag = transport.logTag;
        String sdpMid = iceCandidate.sdpMid;
        int sdpMLineIndex = iceCandidate.sdpMLineIndex;
        String sdp = iceCandidate.sdp;
        Intrinsics.checkNotNullExpressionValue(sdp, "sdp");
        Log.i(tag, "onIceCandidate: mid=" + sdpMid + " idx=" + sdpMLineIndex + " " + StringsKt.take(sdp, 48));
        // With no callback set, the candidate is logged but never sent to the peer.
        Function3 signalCallback = transport.getSignalCallback();
        if (signalCallback != null) {
            SignalType signalType = SignalType.ICE;
            // The payload has keys "candidate", "sdpMid" and "sdpMLineIndex"; for example mid "0"
            // at index 0 gives {"candidate":"<sdp>","sdpMid":"0","sdpMLineIndex":0}.
            JSONObject json = new JSONObject();
            try {
                json.put("candidate", iceCandidate.sdp);
                json.put("sdpMid", iceCandidate.sdpMid);
                json.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            } catch (JSONException ignored) {
            }
            String payload = json.toString();
            Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");
            // The second argument is always null for ICE signals sent from here.
            signalCallback.invoke(signalType, null, payload);
        }
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {
        int count;
        StringBuilder sb = new StringBuilder();
        sb.append("ICE candidates removed: ");
        // A null array is logged as 0 removed candidates.
        if (iceCandidateArr != null) {
            count = iceCandidateArr.length;
        } else {
            count = 0;
        }
        sb.append(count);
        Log.d(this.transport.logTag, sb.toString());
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.i(this.transport.logTag, "ICE state: " + iceConnectionState);
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean receiving) {
        Log.d(this.transport.logTag, "ICE receiving: " + receiving);
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.i(this.transport.logTag, "ICE gathering: " + iceGatheringState);
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
        Log.d(this.transport.logTag, "onRemoveStream");
    }

    @Override
    public final void onRenegotiationNeeded() {
        Log.d(this.transport.logTag, "onRenegotiationNeeded");
    }

    @Override
    public final void onSelectedCandidatePairChanged(CandidatePairChangeEvent candidatePairChangeEvent) {
        Log.d(this.transport.logTag, "candidate pair changed");
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.d(this.transport.logTag, "signaling: " + signalingState);
    }

    @Override
    public final void onTrack(RtpTransceiver rtpTransceiver) {
        RtpReceiver receiver;
        MediaStreamTrack track;
        // A null transceiver or a null receiver leaves the track null, so nothing is forwarded.
        if (rtpTransceiver != null && (receiver = rtpTransceiver.getReceiver()) != null) {
            track = receiver.track();
        } else {
            track = null;
        }
        if (track instanceof VideoTrack) {
            WebRtcTransport.attachRemoteSink(this.transport, (VideoTrack) track);
        }
    }
}
