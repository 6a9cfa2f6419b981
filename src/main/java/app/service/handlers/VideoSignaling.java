/*
 * Sends WebRTC call signaling for PocService over the device client's Socket.IO socket. Offers,
 * answers and ICE candidates each go out as a JSON object naming the peer and call id, under an
 * event of their own. A call made before the service's deviceClient is set throws, and a client
 * without a socket drops the message silently.
 */
package app.service.handlers;

import app.device.DeviceClient;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import net.fenvebex.app.PocService;

public final class VideoSignaling {
    public final PocService service;

    public VideoSignaling(PocService pocService) {
        this.service = pocService;
    }

    /**
     * Emits video_answer with to, callId and sdp; callId and sdp must be non-null, while to is not
     * checked.
     */
    public final void sendVideoAnswer(String to, String callId, String sdp) {
        Intrinsics.checkNotNullParameter(callId, "callId");
        Intrinsics.checkNotNullParameter(sdp, "sdp");
        DeviceClient deviceClient = this.service.deviceClient;
        if (deviceClient != null) {
            JSONObject jsonPayload = new JSONObject();
            // org.json's put with a null value removes the key, so a null to is left out. put only
            // throws JSONException for a null key or a non-finite number, neither possible here.
            try { jsonPayload.put("to", to); } catch (JSONException ignored) { }
            try { jsonPayload.put("callId", callId); } catch (JSONException ignored) { }
            try { jsonPayload.put("sdp", sdp); } catch (JSONException ignored) { }
            Socket socket = deviceClient.socket;
            // With no socket the payload is discarded without error or retry.
            if (socket != null) {
                socket.emit("video_answer", jsonPayload);
                return;
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("deviceClient");
        throw null;
    }

    /**
     * Same shape as the answer, under event video_ice, with the candidate string in place of sdp.
     */
    public final void sendVideoIce(String to, String callId, String candidate) {
        Intrinsics.checkNotNullParameter(callId, "callId");
        Intrinsics.checkNotNullParameter(candidate, "candidate");
        DeviceClient deviceClient = this.service.deviceClient;
        if (deviceClient != null) {
            JSONObject jsonPayload = new JSONObject();
            try { jsonPayload.put("to", to); } catch (JSONException ignored) { }
            try { jsonPayload.put("callId", callId); } catch (JSONException ignored) { }
            try { jsonPayload.put("candidate", candidate); } catch (JSONException ignored) { }
            Socket socket = deviceClient.socket;
            if (socket != null) {
                socket.emit("video_ice", jsonPayload);
                return;
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("deviceClient");
        throw null;
    }

    /**
     * Sends the offer SDP under video_offer, built exactly like the answer.
     */
    public final void sendVideoOffer(String to, String callId, String sdp) {
        Intrinsics.checkNotNullParameter(callId, "callId");
        Intrinsics.checkNotNullParameter(sdp, "sdp");
        DeviceClient deviceClient = this.service.deviceClient;
        if (deviceClient != null) {
            JSONObject jsonPayload = new JSONObject();
            try { jsonPayload.put("to", to); } catch (JSONException ignored) { }
            try { jsonPayload.put("callId", callId); } catch (JSONException ignored) { }
            try { jsonPayload.put("sdp", sdp); } catch (JSONException ignored) { }
            Socket socket = deviceClient.socket;
            if (socket != null) {
                socket.emit("video_offer", jsonPayload);
                return;
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("deviceClient");
        throw null;
    }
}
