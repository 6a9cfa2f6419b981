/*
 * Turns socket events into changes on a shared DeviceClient and into calls to the callbacks stored
 * on it. Each listener is built with a fixed event index, and call() switches on that index to
 * pick one handler, written inline or as a private helper. Connect and disconnect write the
 * client's connection flags, timing fields and coroutine jobs. Every other event reads a JSON
 * payload from the first argument, fills in defaults for missing keys, logs, and forwards the
 * values to the matching callback when one is set. SOS alerts instead go through the service held
 * by the SOS callback and on to its SosManager.
 */
package app.device;

import android.util.Base64;
import android.util.Log;

import app.service.handlers.SosAlertCallback;
import app.sos.SosManager;
import kotlin.jvm.functions.*;
import org.json.JSONArray;
import org.json.JSONObject;
import java.nio.charset.StandardCharsets;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.Job;
import kotlin.collections.ArraysKt;

import io.socket.emitter.Emitter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.fenvebex.app.PocService;
import net.fenvebex.app.model.SosAlert;

// ===========================
// 事件处理辅助 — WebSocket 回调分发
// ===========================

/** engine.io WebSocket 事件监听器 — 解析服务端事件回调并转发给对应的 PTT 回调接口 */
public final class DeviceEventListener implements Emitter.Listener {
    /**
     * Set once at construction and final, so an instance always handles the same event. Any index
     * outside 0 to 28, negative ones included, falls into the default branch and is handled as a
     * geofence alert.
     */
    public final int eventIndex;
    /**
     * The shared target of every case. Connect and disconnect write its flags and jobs directly.
     * Each case reads the callback field at the moment its event arrives, so a callback set or
     * cleared later takes effect from the next event on.
     */
    public final DeviceClient client;

    /**
     * Both values are stored unchecked; a null client only fails later, when an event dereferences
     * it.
     */
    public DeviceEventListener(DeviceClient client, int eventIndex) {
        this.eventIndex = eventIndex;
        this.client = client;
    }

    @Override
    public final void call(Object[] args) {
        switch (eventIndex) {
            case 0: { // EVENT_CONNECT
                Log.i("DeviceClient", "WebSocket connected");
                // After this event the client reports connected and no longer connecting.
                client.connected = true;
                client.connecting = false;
                // Stamping lastPongTime at connect makes the pong timestamp start from this
                // session, not from a value left by an earlier one.
                client.lastPongTime = System.currentTimeMillis();
                // Resetting both the attempt count and the delay makes any later reconnect
                // sequence start from zero attempts and initialReconnectDelay, not from values
                // left by earlier attempts.
                client.reconnectAttempts = 0;
                client.reconnectDelay = client.initialReconnectDelay;

                // reconnecting is cleared as well, so none of the three connection-progress flags
                // says a connection is still pending.
                client.reconnecting = false;
                // heartbeatJob is cancelled before keep-alive is marked active. Its
                // reference is kept, unlike sessionJob, which disconnect clears.
                Job heartbeat = client.heartbeatJob;
                // cancel(null) cancels without a specific cause.
                if (heartbeat != null) heartbeat.cancel(null);
                // keepAliveStartTime is taken after the cancel, so it marks when keep-alive became
                // active for this connection.
                client.keepAliveActive = true;
                client.keepAliveStartTime = System.currentTimeMillis();

                // The field is copied to a local before the null check, so the check and the call
                // use the same value even if the field is reassigned in between. Most callback
                // reads below follow this shape.
                Function0 onConnected = client.connectedCallback;
                if (onConnected != null) {
                    // Invoked last, after all connection state above is set, so the callback
                    // already sees connected as true and the counters reset.
                    onConnected.invoke();
                }
                return;
            }
            case 1: // EVENT_CHANNEL_LIST
                onChannelList(args);
                return;
            case 2: // EVENT_REGISTRATION_FAILED
                onRegistrationFailed(args);
                return;
            case 3: // EVENT_DEVICE_ONLINE
                onDeviceOnline(args);
                return;
            case 4: // EVENT_DEVICE_OFFLINE
                onDeviceOffline(args);
                return;
            case 5: // EVENT_APPLY_CHANNEL_RESULT
                onApplyChannelResult(args);
                return;
            case 6: // EVENT_PTT_GRANTED
                onPttGranted(args);
                return;
            case 7: // EVENT_PTT_DENIED
                onPttDenied(args);
                return;
            case 8: // EVENT_PTT_TAKEN
                onPttTaken(args);
                return;
            case 9: { // EVENT_PTT_FREE
                // This shape repeats in most cases below. The payload is extracted with ArraysKt.firstOrNull
                // only when args is non-null, and anything that is not a JSONObject makes the event a
                // silent no-op.
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                    // A missing channel becomes an empty string, so the callback always gets a
                    // non-null channel.
                    String channel = payloadObj.optString("channel", "");
                    Log.d("DeviceClient", "PTT free on " + channel);
                    Function1 cb = client.pttFreeCallback;
                    if (cb != null) cb.invoke(channel);
                }
                return;
            }
            case 10: { // EVENT_PTT_FORCE_RELEASED
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                    String channel = payloadObj.optString("channel", "");
                    String reason = payloadObj.optString("reason", "unknown");
                    // has() decides between null and a string: an absent "by" gives null, while a
                    // key holding any value, JSON null included, goes through optString. Example:
                    // {"channel":"A"} invokes the callback with ("A", "unknown", null).
                    String by = payloadObj.has("by") ? payloadObj.optString("by") : null;
                    Log.w("DeviceClient", "PTT force released on " + channel + ": reason=" + reason + " by=" + by);
                    Function3 cb = client.pttForceReleasedCallback;
                    if (cb != null) cb.invoke(channel, reason, by);
                }
                return;
            }
            case 11: // EVENT_PONG
                // Only the timestamp changes; no other client state is touched and no callback
                // runs.
                client.lastPongTime = System.currentTimeMillis();
                return;
            case 12: { // EVENT_VOICE_DATA
                // With no arguments, or a null first argument, the event is dropped before the try
                // block and nothing is logged.
                if (args == null) return;
                Object decoded = ArraysKt.firstOrNull(args);
                if (decoded == null) return;
                try {
                // Three payload shapes are tried in this order: a JSON object with metadata, a
                // bare ByteBuffer, and a bare byte array. Any other type passes every branch and
                // is ignored without a log line.
                if (decoded instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) decoded;
                    String speakerId = jsonObj.has("speakerId") ? jsonObj.optString("speakerId") : null;
                    // Speaker id and name are null when their keys are absent, not empty strings.
                    String speakerName = jsonObj.has("speakerName") ? jsonObj.optString("speakerName") : null;
                    boolean isBroadcast = jsonObj.optBoolean("isBroadcast", false);
                    boolean isPrivate = jsonObj.optBoolean("isPrivate", false);
                    boolean isFullDuplex = jsonObj.optBoolean("isFullDuplex", false);
                    String codec = jsonObj.optString("codec", "pcm");
                    // -1 stands for a missing sequence number. The same -1 is passed for bare
                    // binary frames below and is the fallback seq for each stored segment.
                    long seq = jsonObj.has("seq") ? jsonObj.optLong("seq") : -1L;
                    boolean isStored = jsonObj.optBoolean("isStored", false);
                    String msgId = jsonObj.has("msgId") ? jsonObj.optString("msgId") : null;

                    // 补发语音段：data 数组格式
                    if (isStored && jsonObj.has("data") && jsonObj.opt("data") instanceof JSONArray) {
                        JSONArray segs = jsonObj.optJSONArray("data");
                        List<VoiceFrame> frames = new ArrayList<>();
                        int segsSize = segs.length();
                        for (int i = 0; i < segsSize; i++) {
                                // optJSONObject returns null for an element that is not an object.
                                // Dereferencing it on the next line throws, and the catch at the
                                // end of this case logs the error and drops the whole message,
                                // frames already collected included.
                                JSONObject seg = segs.optJSONObject(i);
                                Object segDataObj = seg.opt("data");
                                byte[] segData = null;
                                if (segDataObj instanceof ByteBuffer) {
                                    segData = ((ByteBuffer) segDataObj).array();
                                } else if (segDataObj instanceof byte[]) {
                                    segData = (byte[]) segDataObj;
                                } else if (segDataObj instanceof String) {
                                    // Unlike the live path, text that is not valid Base64 throws
                                    // here, and the catch below drops the whole stored message.
                                    segData = Base64.decode((String) segDataObj, Base64.DEFAULT);
                                }
                                // A segment whose data is missing or of another type is skipped.
                                // Example: three segments where the second has a numeric data
                                // value give a list of two frames.
                                if (segData == null) continue;
                                // Per-segment seq and codec override the message-level values. A
                                // segment with neither, in a message with neither, gets seq -1 and
                                // codec "pcm".
                                long segSeq = seg.has("seq") ? seg.optLong("seq") : seq;
                                String segCodec = seg.optString("codec", codec);
                                // Each stored frame is flagged true and carries the message's
                                // msgId, so all frames from one message share that id.
                                frames.add(new VoiceFrame(speakerId, speakerName, segSeq, segCodec, segData, true, msgId));
                            }
                            // The frames are delivered once, as one list, and only when at least
                            // one frame was kept and msgId is present. Without msgId the decoded
                            // frames are discarded silently.
                            if (!frames.isEmpty() && msgId != null) {
                                Function4 cb = client.storedVoiceCallback;
                                if (cb != null) {
                                    // channel is read only on this stored path; live voice frames
                                    // are forwarded without a channel.
                                    String ch = jsonObj.optString("channel", "");
                                    cb.invoke(ch, speakerName, msgId, frames);
                                }
                            }
                    } else {
                        // 普通语音帧
                        Object dataObj = jsonObj.has("data") ? jsonObj.opt("data") : null;
                        byte[] data = null;
                        if (dataObj instanceof ByteBuffer) {
                            data = ((ByteBuffer) dataObj).array();
                        } else if (dataObj instanceof byte[]) {
                            data = (byte[]) dataObj;
                        } else if (dataObj instanceof String) {
                            // On IllegalArgumentException the string's
                            // own bytes in charset StandardCharsets.UTF_8 are used instead, so a string that is
                            // not Base64 still reaches the handler as audio data.
                            try {
                                data = Base64.decode((String) dataObj, Base64.DEFAULT);
                            } catch (IllegalArgumentException e) {
                                data = ((String) dataObj).getBytes(StandardCharsets.UTF_8);
                            }
                        }
                        if (data != null) {
                            // codec, seq and the three boolean flags pass through unchanged. A
                            // message with only a data field arrives as not broadcast, not private
                            // and not full duplex, with codec "pcm" and seq -1.
                            Function8 handler = client.voiceDataCallback;
                            if (handler != null) {
                                handler.invoke(speakerId, speakerName, data, isBroadcast, codec, seq, isPrivate, isFullDuplex);
                            }
                        } else {
                            // Reached when data was absent or of an unrecognised type. The log
                            // says which, and no callback runs.
                            Log.w("DeviceClient", dataObj != null
                                ? "Unknown voice data type: " + dataObj.getClass()
                                : "voice_data missing 'data' field");
                        }
                    }
                } else if (decoded instanceof ByteBuffer) {
                    // Bare binary frames carry no metadata, so fixed defaults are passed: null
                    // speaker id and name, codec "pcm", seq -1 and all flags false.
                    Function8 handler = client.voiceDataCallback;
                    if (handler != null) {
                        byte[] data = ((ByteBuffer) decoded).array();
                        handler.invoke(null, null, data, false, "pcm", -1L, false, false);
                    }
                } else if (decoded instanceof byte[]) {
                    Function8 handler = client.voiceDataCallback;
                    if (handler != null) {
                        handler.invoke(null, null, (byte[]) decoded, false, "pcm", -1L, false, false);
                    }
                }

                } catch (Exception e) {
                    Log.e("DeviceClient", "Error processing voice_data", e);
                }
                return;
            }
            case 13: { // EVENT_LATE_JOIN_START
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                    String channel = payloadObj.optString("channel", "");
                    // count defaults to 0 when missing. Late-join start and late-join end both
                    // forward channel and count, each to its own callback.
                    int count = payloadObj.optInt("count", 0);
                    Log.i("DeviceClient", "late-join start: channel=" + channel + " count=" + count);
                    Function2 cb = client.lateJoinStartCallback;
                    if (cb != null) cb.invoke(channel, count);
                }
                return;
            }
            case 14: { // EVENT_LATE_JOIN_FRAME
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                Object dataObj = payloadObj.has("data") ? payloadObj.opt("data") : null;
                    byte[] data = null;
                    // ByteBuffer, byte[] or Base64 text (as live voice takes it) is accepted here.
                    if (dataObj instanceof ByteBuffer) {
                        data = ((ByteBuffer) dataObj).array();
                    } else if (dataObj instanceof byte[]) {
                        data = (byte[]) dataObj;
                    } else if (dataObj instanceof String) {
                        // There is no fallback here for text that fails to decode, and this case
                        // has no catch, so the IllegalArgumentException from Base64.decode
                        // propagates out of call().
                        data = Base64.decode((String) dataObj, Base64.DEFAULT);
                    }
                    if (data != null) {
                        Function1 cb = client.lateJoinFrameCallback;
                        // Metadata is read only when a callback is set. With no callback, the
                        // payload is decoded and then discarded.
                        if (cb != null) {
                            String speakerId = payloadObj.has("speakerId") ? payloadObj.optString("speakerId") : null;
                            String speakerName = payloadObj.has("speakerName") ? payloadObj.optString("speakerName") : null;
                            long seq = payloadObj.has("seq") ? payloadObj.optLong("seq") : -1L;
                            // Late-join frames default to codec "opus", while live voice defaults
                            // to "pcm", so a frame without a codec is labelled differently
                            // depending on which event carried it.
                            String codec = payloadObj.optString("codec", "opus");
                            // isStored comes from the payload and defaults to false; the
                            // stored-segment path sets it to true for every frame.
                            boolean stored = payloadObj.optBoolean("isStored", false);
                            String msgId = payloadObj.has("msgId") ? payloadObj.optString("msgId") : null;
                            cb.invoke(new VoiceFrame(speakerId, speakerName, seq, codec, data, stored, msgId));
                        }
                    }
                }
                return;
            }
            case 15: { // EVENT_LATE_JOIN_END
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                    String channel = payloadObj.optString("channel", "");
                    int count = payloadObj.optInt("count", 0);
                    Log.i("DeviceClient", "late-join end: channel=" + channel + " count=" + count);
                    Function2 cb = client.lateJoinEndCallback;
                    if (cb != null) cb.invoke(channel, count);
                }
                return;
            }
            case 16: { // EVENT_CODEC_DOWNGRADED
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                    // A payload without bitrate reports 12000. The null fallback makes reason null
                    // when its key is absent. lossRate is null only when its key is missing; a
                    // present value that is not a number becomes NaN through optDouble.
                    int bitrate = payloadObj.optInt("bitrate", 12000);
                    String reason = payloadObj.optString("reason", null);
                    Double lossRate = payloadObj.has("lossRate") ? payloadObj.optDouble("lossRate") : null;
                    Log.i("DeviceClient", "codec downgrade -> " + bitrate + " bps (loss=" + lossRate + ")");
                    Function3 cb = client.codecDowngradedCallback;
                    // bitrate is boxed explicitly because the raw Function3 takes Object
                    // arguments.
                    if (cb != null) cb.invoke(Integer.valueOf(bitrate), reason, lossRate);
                }
                return;
            }
            case 17: { // EVENT_CODEC_UPGRADED
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                    // When bitrate is missing, an upgrade falls back to 24000, a different default
                    // from the downgrade case.
                    int bitrate = payloadObj.optInt("bitrate", 24000);
                    Log.i("DeviceClient", "codec upgrade -> " + bitrate + " bps");
                    Function1 cb = client.codecUpgradedCallback;
                    if (cb != null) cb.invoke(Integer.valueOf(bitrate));
                }
                return;
            }
            case 18: { // EVENT_SOS_ALERT
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                String senderId = payloadObj.optString("senderId", "");
                String senderName = payloadObj.optString("senderName", "");
                // Each of lat, lng, battery and message is null when its key is missing or when isNull
                // reports it for that key, so SosAlert consumers must accept partial data.
                Double lat = (!payloadObj.has("lat") || payloadObj.isNull("lat")) ? null : payloadObj.optDouble("lat");
                Double lng = (!payloadObj.has("lng") || payloadObj.isNull("lng")) ? null : payloadObj.optDouble("lng");
                // optInt converts a numeric value to int, so a battery value of 87.9 becomes 87.
                Integer battery = (!payloadObj.has("battery") || payloadObj.isNull("battery")) ? null : payloadObj.optInt("battery");
                String message = (!payloadObj.has("message") || payloadObj.isNull("message")) ? null : payloadObj.optString("message");
                // A missing timestamp is replaced by the local clock at receipt, so every alert
                // carries a time.
                long timestamp = payloadObj.optLong("timestamp", System.currentTimeMillis());

                Log.w("DeviceClient", "SOS alert from " + senderName + " (" + senderId + "): " +
                    "lat=" + lat + ", lng=" + lng + ", battery=" + battery);
                
                // This event uses no Function callback. The SOS callback object only supplies the
                // service, and the alert goes to that service's SosManager.
                SosAlertCallback sosTask = client.sosAlertCallback;
                if (sosTask != null) {
                    PocService service = sosTask.service;
                    // Catching Throwable, not just Exception, means even an Error raised while
                    // handling the alert is logged here and does not propagate out of call().
                    try {
                        // 忽略自己发出的 SOS 回显
                        if (Intrinsics.areEqual(senderId, service.getLocalDeviceId())) {
                            Log.d("PocService", "SOS alert echo from self ignored (senderId=" + senderId + ")");
                        } else {
                            // The last argument is false for every received alert; lat, lng,
                            // battery and message may each be null here.
                            SosAlert alert = new SosAlert(senderId, senderName, lat, lng, battery, message, timestamp, false);
                            SosManager sosManager = service.sosManager;
                            // When the service has no SosManager, the alert is logged above and
                            // then dropped.
                            if (sosManager != null) {
                                sosManager.handleAlert(alert);
                            }
                        }
                    } catch (Throwable e) {
                        Log.e("PocService", "onSosAlert handling crashed (ignored to protect process)", e);
                    }
                }
            }
                return;
            }
            case 19: { // EVENT_SOS_LOCATION_UPDATE
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                String senderId = payloadObj.optString("senderId", "");
                // Unlike the alert, missing coordinates here default to 0.0 instead of null, so a
                // payload without lat and lng reports (0.0, 0.0) to the callback. Only battery can
                // be null.
                double lat = payloadObj.optDouble("lat", 0.0);
                double lng = payloadObj.optDouble("lng", 0.0);
                Integer battery = (!payloadObj.has("battery") || payloadObj.isNull("battery")) ? null : payloadObj.optInt("battery");

                Log.d("DeviceClient", "SOS location update from " + senderId + ": lat=" + lat + ", lng=" + lng);
                
                Function4 cb = client.sosLocationUpdateCallback;
                if (cb != null) cb.invoke(senderId, lat, lng, battery);
            }
                return;
            }
            case 20: { // EVENT_SOS_CANCELLED
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                String senderId = payloadObj.optString("senderId", "");
                // A missing reason becomes "cancelled".
                String reason = payloadObj.optString("reason", "cancelled");

                Log.i("DeviceClient", "SOS cancelled: senderId=" + senderId + ", reason=" + reason);
                
                Function2 cb = client.sosCancelledCallback;
                if (cb != null) cb.invoke(senderId, reason);
            }
                return;
            }
            case 21: // EVENT_DISCONNECT
                Log.w("DeviceClient", "WebSocket disconnected");
                client.connected = false;
                client.connecting = false;
                // sessionJob is cancelled and then nulled, so after disconnect no session
                // job is referenced. Reconnect counters are not touched here and keep their values
                // until the next connect.
                Job sessionJob = client.sessionJob;
                if (sessionJob != null) sessionJob.cancel(null);
                client.sessionJob = null;
                Function0 onDisconnected = client.disconnectedCallback;
                // disconnectedCallback runs after the flags are cleared and the session job is
                // cancelled, so it sees a disconnected client. This case leaves heartbeatJob and
                // keepAliveActive unchanged.
                if (onDisconnected != null) onDisconnected.invoke();
                return;
            case 22: { // EVENT_SELECTIVE_CALL_GRANTED
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                String targetId = payloadObj.optString("targetId", "");
                String targetName = payloadObj.optString("targetName", "");
                // A missing fullDuplex arrives at the callback as false.
                boolean fullDuplex = payloadObj.optBoolean("fullDuplex", false);
                Log.i("DeviceClient", "Selective call granted: target=" + targetName + "(" + targetId + "), fullDuplex=" + fullDuplex);
                Function3 cb = client.selectiveCallGrantedCallback;
                if (cb != null) cb.invoke(targetId, targetName, fullDuplex);
            }
                return;
            }
            case 23: { // EVENT_SELECTIVE_CALL_INCOMING
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                String callerId = payloadObj.optString("callerId", "");
                String callerName = payloadObj.optString("callerName", "");
                // priority defaults to 0 when absent and is passed on as an int with no range
                // check.
                int callPriority = payloadObj.optInt("priority", 0);
                boolean isFullDuplex = payloadObj.optBoolean("fullDuplex", false);
                Log.i("DeviceClient", "Selective call incoming: " + callerName + "(" + callerId + "), priority=" + callPriority + ", fullDuplex=" + isFullDuplex);
                Function4 cb = client.selectiveCallIncomingCallback;
                if (cb != null) cb.invoke(callerId, callerName, callPriority, isFullDuplex);
            }
                return;
            }
            case 24: { // EVENT_SELECTIVE_CALL_ENDED
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                    // has() decides each id on its own, so a payload with only callerId forwards a
                    // null targetId. The reason defaults to "ended".
                    String targetId = payloadObj.has("targetId") ? payloadObj.optString("targetId") : null;
                    String callerId = payloadObj.has("callerId") ? payloadObj.optString("callerId") : null;
                    String callReason = payloadObj.optString("reason", "ended");
                    Log.i("DeviceClient", "Selective call ended: targetId=" + targetId + ", callerId=" + callerId + ", reason=" + callReason);
                    Function3 cb = client.selectiveCallEndedCallback;
                    if (cb != null) cb.invoke(targetId, callerId, callReason);
                }
                return;
            }
            case 25: { // EVENT_FULL_DUPLEX_CALL_GRANTED
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                // All three strings default to "", so an omitted session id reaches the callback
                // as an empty string, not null.
                String sessionId = payloadObj.optString("sessionId", "");
                String fdTargetId = payloadObj.optString("targetId", "");
                String fdTargetName = payloadObj.optString("targetName", "");
                Log.i("DeviceClient", "Full duplex call granted: session=" + sessionId + ", target=" + fdTargetName);
                Function3 cb = client.fullDuplexCallGrantedCallback;
                if (cb != null) cb.invoke(sessionId, fdTargetId, fdTargetName);
            }
                return;
            }
            case 26: { // EVENT_FULL_DUPLEX_CALL_INCOMING
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                String sessionId = payloadObj.optString("sessionId", "");
                String incomingCallerId = payloadObj.optString("callerId", "");
                String incomingCallerName = payloadObj.optString("callerName", "");
                Log.i("DeviceClient", "Full duplex call incoming: session=" + sessionId + ", caller=" + incomingCallerName);
                Function3 cb = client.fullDuplexCallIncomingCallback;
                if (cb != null) cb.invoke(sessionId, incomingCallerId, incomingCallerName);
            }
                return;
            }
            case 27: { // EVENT_FULL_DUPLEX_CALL_ENDED
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                // sessionId defaults to "" and reason to "ended", matching the selective-call end
                // default.
                String sessionId = payloadObj.optString("sessionId", "");
                String callReason = payloadObj.optString("reason", "ended");
                Log.i("DeviceClient", "Full duplex call ended: session=" + sessionId + ", reason=" + callReason);
                Function2 cb = client.fullDuplexCallEndedCallback;
                if (cb != null) cb.invoke(sessionId, callReason);
            }
                return;
            }
            case 28: { // EVENT_DEVICE_COMMAND
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                    // Forwarded only when optJSONArray returns a non-null command array; an empty array is
                    // still forwarded.
                    JSONArray commands = payloadObj.optJSONArray("commands");
                    // A commands value that is not an array, such as a string, makes optJSONArray
                    // return null, and the event is ignored without a log line.
                    if (commands != null) {
                        Log.w("DeviceClient", "Received device command, count=" + commands.length());
                        Function1 cb = client.deviceCommandCallback;
                        // The callback receives the same JSONArray reference that was parsed; its
                        // elements are not read here.
                        if (cb != null) cb.invoke(commands);
                    }
                }
                return;
            }
            default: { // EVENT_GEOFENCE_ALERT
                Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject payloadObj = (JSONObject) (payload instanceof JSONObject ? payload : null);
                if (payloadObj != null) {
                String geoFenceId = payloadObj.optString("fenceId", "");
                String geoFenceName = payloadObj.optString("fenceName", "");
                // inside defaults to false, so a payload without it reports inside=false.
                boolean insideState = payloadObj.optBoolean("inside", false);
                Log.w("DeviceClient", "Geofence alert: " + geoFenceName + " (" + geoFenceId + "), inside=" + insideState);
                Function3 cb = client.geofenceAlertCallback;
                if (cb != null) cb.invoke(geoFenceId, geoFenceName, insideState);
            }
                return;
            }
        }
    }

    /**
     * Handles index 1 and rebuilds the pushed array as a new list of strings, keeping array order.
     */
    private void onChannelList(Object[] args) {
        DeviceClient deviceClient = client;
        Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
        // The channel list arrives as a JSONArray, not a JSONObject. An empty array is still forwarded
        // as an empty list.
        JSONArray payloadObject = (JSONArray) (payload instanceof JSONArray ? payload : null);
        if (payloadObject != null) {
            List<String> channels = new ArrayList<>();
            int size = payloadObject.length();
            for (int i = 0; i < size; i++) {
                // optString(i) turns each element into text, so the list holds one entry per array
                // element whatever their JSON types.
                channels.add(payloadObject.optString(i));
            }
            Log.i("DeviceClient", "channelList pushed: " + channels);
            Function1 cb = deviceClient.channelListCallback;
            if (cb != null) cb.invoke(channels);
        }
    }

    private void onRegistrationFailed(Object[] args) {
        DeviceClient deviceClient = client;
        Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
        JSONObject payloadObject = (JSONObject) (payload instanceof JSONObject ? payload : null);
        if (payloadObject != null) {
            // A missing reason becomes "Unknown", capitalised, unlike the "unknown" default used
            // by the PTT events.
            String reason = payloadObject.optString("reason", "Unknown");
            Log.w("DeviceClient", "Registration failed: " + reason);
            Function1 cb = deviceClient.registrationFailedCallback;
            if (cb != null) cb.invoke(reason);
        }
    }

    /**
     * Reads deviceId, name and channel, each defaulting to "". The device name comes from the key
     * "name", not "deviceName".
     */
    private void onDeviceOnline(Object[] args) {
        DeviceClient deviceClient = client;
        Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
        JSONObject payloadObject = (JSONObject) (payload instanceof JSONObject ? payload : null);
        if (payloadObject != null) {
            String deviceId = payloadObject.optString("deviceId", "");
            String deviceName = payloadObject.optString("name", "");
            String ch = payloadObject.optString("channel", "");
            Log.d("DeviceClient", "Device online: " + deviceName + " (" + deviceId + ") in " + ch);
            Function3 cb = deviceClient.deviceOnlineCallback;
            if (cb != null) cb.invoke(deviceId, deviceName, ch);
        }
    }

    /**
     * Same fields and defaults as the online handler, forwarded to the offline callback instead.
     */
    private void onDeviceOffline(Object[] args) {
        DeviceClient deviceClient = client;
        Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
        JSONObject payloadObject = (JSONObject) (payload instanceof JSONObject ? payload : null);
        if (payloadObject != null) {
            String deviceId = payloadObject.optString("deviceId", "");
            String deviceName = payloadObject.optString("name", "");
            String ch = payloadObject.optString("channel", "");
            Log.d("DeviceClient", "Device offline: " + deviceName + " (" + deviceId + ") from " + ch);
            Function3 cb = deviceClient.deviceOfflineCallback;
            if (cb != null) cb.invoke(deviceId, deviceName, ch);
        }
    }

    private void onApplyChannelResult(Object[] args) {
        DeviceClient deviceClient = client;
        Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
        JSONObject payloadObject = (JSONObject) (payload instanceof JSONObject ? payload : null);
        if (payloadObject != null) {
            // A payload without ok reports failure, because the default is false; msg defaults to
            // "".
            boolean ok = payloadObject.optBoolean("ok", false);
            String msg = payloadObject.optString("msg", "");
            Log.i("DeviceClient", "apply_channel_result: ok=" + ok + " msg=" + msg);
            Function2 cb = deviceClient.applyChannelResultCallback;
            if (cb != null) cb.invoke(ok, msg);
        }
    }

    private void onPttGranted(Object[] args) {
        DeviceClient deviceClient = client;
        Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
        JSONObject payloadObject = (JSONObject) (payload instanceof JSONObject ? payload : null);
        if (payloadObject != null) {
            String ch = payloadObject.optString("channel", "");
            Log.i("DeviceClient", "PTT granted on " + ch);
            // Only the channel is forwarded; a granted event carries no speaker information to the
            // callback.
            Function1 cb = deviceClient.pttGrantedCallback;
            if (cb != null) cb.invoke(ch);
        }
    }

    private void onPttDenied(Object[] args) {
        DeviceClient deviceClient = client;
        Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
        JSONObject payloadObject = (JSONObject) (payload instanceof JSONObject ? payload : null);
        if (payloadObject != null) {
            String ch = payloadObject.optString("channel", "");
            String reason = payloadObject.optString("reason", "unknown");
            // Speaker fields are null when absent, unlike onPttTaken, where they default to "", so
            // a callback can tell a denial that names no speaker.
            String speakerId = payloadObject.has("speakerId") ? payloadObject.optString("speakerId") : null;
            String speakerName = payloadObject.has("speakerName") ? payloadObject.optString("speakerName") : null;
            Log.w("DeviceClient", "PTT denied on " + ch + ": reason=" + reason + ", speaker=" + speakerName);
            Function4 cb = deviceClient.pttDeniedCallback;
            if (cb != null) {
                cb.invoke(ch, reason, speakerId, speakerName);
            }
        }
    }

    private void onPttTaken(Object[] args) {
        DeviceClient deviceClient = client;
        Object payload = args != null ? ArraysKt.firstOrNull(args) : null;
        JSONObject payloadObject = (JSONObject) (payload instanceof JSONObject ? payload : null);
        if (payloadObject != null) {
            String channel = payloadObject.optString("channel", "");
            // All three values default to "", so a taken event without a speaker still invokes the
            // callback, with empty strings.
            String speakerId = payloadObject.optString("speakerId", "");
            String speakerName = payloadObject.optString("speakerName", "");
            Log.d("DeviceClient", "PTT taken by " + speakerName + " on " + channel);
            Function3 cb = deviceClient.pttTakenCallback;
            if (cb != null) cb.invoke(channel, speakerId, speakerName);
        }
    }
}
