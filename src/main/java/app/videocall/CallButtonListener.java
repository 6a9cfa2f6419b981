/*
 * Handles clicks from three buttons of VideoCallActivity, chosen by the index given at
 * construction: 0 starts an outgoing video call, 1 hangs up, and any other value opens the peer
 * picker. Starting a call reads the peer ID from etPeer and checks that the service is bound. It
 * then moves the service's VideoCallManager into REQUESTING, stores the peer and a fresh call ID
 * on it, and rebinds the renderer if needed. Finally it emits a "video_call_request" event
 * carrying that peer and call ID over the device client's socket.
 */
package app.videocall;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import app.device.DeviceClient;
import app.service.handlers.VideoSignaling;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.Socket;

import java.util.UUID;

import net.fenvebex.app.PocService;
import net.fenvebex.app.video.VideoCallActivity;

import org.webrtc.SurfaceViewRenderer;

public final class CallButtonListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick; only 0 and 1 have their own cases, so every other value,
     * including negatives, opens the peer picker.
     */
    public final int index;
    public final VideoCallActivity activity;

    public CallButtonListener(VideoCallActivity videoCallActivity, int index) {
        this.index = index;
        this.activity = videoCallActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                VideoCallActivity videoCallActivity = this.activity;
                Intrinsics.checkNotNullParameter(videoCallActivity, "this$0");
                EditText editText = videoCallActivity.etPeer;
                if (editText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("etPeer");
                    throw null;
                }
                String peer = StringsKt.trim(editText.getText().toString()).toString();
                // A blank peer, such as an empty field, only shows a toast asking
                // for the peer device ID; no state changes and nothing is sent.
                if (StringsKt.isBlank(peer)) {
                    Toast.makeText(videoCallActivity, "请填写对端设备ID", Toast.LENGTH_SHORT).show();
                    return;
                } else if (videoCallActivity.getPocService() == null) {
                    Toast.makeText(videoCallActivity, "服务未就绪，请稍候", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    PocService pocService = videoCallActivity.getPocService();
                    if (pocService != null) {
                        VideoCallManager videoCallManager = pocService.getVideoCallManager();
                        if (videoCallManager != null) {
                            // A new random ID is made on every accepted press; the same string is
                            // stored as the manager's callId and sent as "callId" in the request.
                            String uuid = UUID.randomUUID().toString();
                            Intrinsics.checkNotNullExpressionValue(uuid, "toString(...)");
                            Object value = videoCallManager.getState().getValue();
                            CallState requesting = CallState.REQUESTING;
                            // A press while a call is already REQUESTING or CONNECTED changes
                            // nothing and sends nothing, so repeated taps cannot start a second
                            // request.
                            if (value != requesting && videoCallManager.getState().getValue() != CallState.CONNECTED) {
                                // Peer and callId are written before the state moves to
                                // REQUESTING, so anything that reads them after seeing that state
                                // finds the new values.
                                videoCallManager.getPeerIdFlow().setValue(peer);
                                videoCallManager.setCallId(uuid);
                                videoCallManager.getMutableState().setValue(requesting);
                                VideoCallManager.log("state -> REQUESTING, peer=" + peer + ", callId=" + uuid);
                                // The renderer is bound again only when the surface is not ready
                                // but both container and renderer are still held; with either of
                                // them null this step is skipped.
                                if (!videoCallManager.getSurfaceReady() && videoCallManager.getLocalContainer() != null && videoCallManager.getRemoteRenderer() != null) {
                                    VideoCallManager.log("requestCall: surfaceReady=false 但 renderer 仍在，自动重绑");
                                    ViewGroup viewGroup = videoCallManager.getLocalContainer();
                                    Intrinsics.checkNotNull(viewGroup);
                                    SurfaceViewRenderer surfaceViewRenderer = videoCallManager.getRemoteRenderer();
                                    Intrinsics.checkNotNull(surfaceViewRenderer);
                                    videoCallManager.attachViews(viewGroup, surfaceViewRenderer);
                                }
                                VideoSignaling signaling = videoCallManager.getSignaling();
                                // Calling getClass() here throws NullPointerException if
                                // signaling is null, before any socket work starts.
                                signaling.getClass();
                                DeviceClient deviceClient = signaling.service.deviceClient;
                                // A missing deviceClient is reported as uninitialised and ends the
                                // click with an exception, after the state has already become
                                // REQUESTING.
                                if (deviceClient == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("deviceClient");
                                    throw null;
                                }
                                JSONObject request = new JSONObject();
                                try {
                                    request.put("to", peer);
                                    request.put("callId", uuid);
                                } catch (JSONException ignored) {
                                }
                                Log.i("DeviceClient", "Requesting video call: to=" + peer + ", callId=" + uuid);
                                Socket socket = deviceClient.socket;
                                // With no socket the request is not emitted, yet the manager stays
                                // in REQUESTING with the new callId.
                                if (socket != null) {
                                    socket.emit("video_call_request", request);
                                }
                                return;
                            }
                        }
                    }
                }
                // Reached only when the service or its manager is missing, or a call is already in
                // progress.
                break;
            case 1:
                VideoCallActivity hangUpActivity = this.activity;
                Intrinsics.checkNotNullParameter(hangUpActivity, "this$0");
                PocService hangUpService = hangUpActivity.getPocService();
                // If the service or its manager is missing, the hang-up button silently does
                // nothing.
                if (hangUpService != null) {
                    VideoCallManager hangUpManager = hangUpService.getVideoCallManager();
                    if (hangUpManager != null) {
                        hangUpManager.endCall();
                        return;
                    }
                    return;
                }
                return;
            default:
                VideoCallActivity pickerActivity = this.activity;
                Intrinsics.checkNotNullParameter(pickerActivity, "this$0");
                // The peer picker is opened as a user tap (auto = false).
                pickerActivity.showPeerPicker(false);
                return;
        }
    }
}
