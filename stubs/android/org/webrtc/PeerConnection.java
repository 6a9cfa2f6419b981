/* STAND-IN for the org.webrtc media engine, which cannot run here: only the members the app calls. */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One peer connection. Offers and answers are SDP text built from the tracks added (one m-line per track, its kind and
 * track id); setting a remote description turns each of its m-lines into a remote track, reported through onAddTrack and
 * onTrack; setting a local description "gathers" one host candidate per m-line (onIceCandidate). Once both descriptions
 * are set and a remote candidate was added, ICE and the connection report CONNECTED. Callbacks run on the calling thread.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public int iceCandidatePoolSize;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final AtomicInteger PORTS = new AtomicInteger(50000);

    /**
     * The configuration is stored but never read, so ICE servers and gathering or TCP policies
     * change nothing here, unlike the library.
     */
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<MediaStreamTrack> remoteTracks = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    public synchronized void addTrack(MediaStreamTrack track) {
        localTracks.add(track);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The constraints are ignored, and the offer is handed over before the call returns,
        // unlike the library, which makes it asynchronously.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdpOfTracks()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdpOfTracks()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (this) {
            localDescription = sdp;
        }
        // Any description is accepted, and the signaling state follows from its type alone, unlike
        // the library, which checks it against the current state and can call onSetFailure.
        sdpObserver.onSetSuccess();
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        List<String> mids = mids(sdp.description);
        for (int i = 0; i < mids.size(); i++) {
            observer.onIceCandidate(new IceCandidate(mids.get(i), i,
                    "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + PORTS.incrementAndGet() + " typ host"));
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<MediaStreamTrack> added = new ArrayList<>();
        synchronized (this) {
            remoteDescription = sdp;
            String kind = null;
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("m=")) kind = line.substring(2, line.indexOf(' '));
                if (line.startsWith("a=msid:") && kind != null) {
                    String trackId = line.substring(line.indexOf(' ') + 1);
                    added.add("video".equals(kind) ? new VideoTrack(trackId) : new AudioTrack(trackId));
                }
            }
            remoteTracks.addAll(added);
        }
        // onSetFailure is never called, whatever the SDP holds, unlike the library, which rejects
        // malformed descriptions.
        sdpObserver.onSetSuccess();
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        for (MediaStreamTrack track : added) {
            // Each remote track gets its own stream named remote_stream, unlike the library, which
            // takes the stream id from the msid line.
            MediaStream stream = new MediaStream("remote_stream");
            if (track instanceof VideoTrack) stream.videoTracks.add((VideoTrack) track);
            else stream.audioTracks.add((AudioTrack) track);
            RtpReceiver receiver = new RtpReceiver(track);
            observer.onAddTrack(receiver, new MediaStream[] {stream});
            observer.onTrack(new RtpTransceiver(receiver));
        }
        checkConnected();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (remoteDescription == null) return false;
            remoteCandidates.add(candidate);
        }
        checkConnected();
        return true;
    }

    /** CONNECTED once both descriptions are set and the peer sent a candidate. */
    private void checkConnected() {
        synchronized (this) {
            // The state jumps from NEW straight to CONNECTED, skipping the CHECKING and CONNECTING
            // states the library reports first.
            if (state != PeerConnectionState.NEW || localDescription == null || remoteDescription == null
                    || remoteCandidates.isEmpty()) return;
            state = PeerConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    public synchronized PeerConnectionState connectionState() {
        return state;
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void dispose() {
        synchronized (this) {
            state = PeerConnectionState.CLOSED;
            for (MediaStreamTrack t : remoteTracks) t.dispose();
        }
    }

    private synchronized String sdpOfTracks() {
        // Only m, mid, direction and msid lines are written, with a fixed stream id and none of
        // the ICE credentials, fingerprints or codec lines the library writes.
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < localTracks.size(); i++) {
            MediaStreamTrack t = localTracks.get(i);
            sb.append("m=").append(t.kind()).append(" 9 UDP/TLS/RTP/SAVPF ").append("video".equals(t.kind()) ? 96 : 111).append("\r\n")
                    .append("a=mid:").append(i).append("\r\n")
                    .append("a=sendrecv\r\n")
                    .append("a=msid:stream ").append(t.id()).append("\r\n");
        }
        return sb.toString();
    }

    private static List<String> mids(String sdp) {
        List<String> out = new ArrayList<>();
        for (String line : sdp.split("\r\n")) if (line.startsWith("a=mid:")) out.add(line.substring(6));
        return out;
    }
}
