package app.device;

import android.util.Base64;
import android.util.Log;

import app.service.handlers.ServiceEventHandler;
import app.service.handlers.ServiceTaskSeven;
import app.service.handlers.VoiceDataHandler;
import app.sos.SosManager;
import app.util.LogUtils;

import y4.p1;
import y4.y0_2;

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
     * Chooses the branch in call(); it is fixed at construction, so each listener instance serves
     * exactly one event.
     */
    public final int eventIndex;
    public final DeviceClient client;

    /**
     * One listener per event index; all instances share the same client, whose fields they read
     * and write.
     */
    public DeviceEventListener(DeviceClient client, int eventIndex) {
        this.eventIndex = eventIndex;
        this.client = client;
    }

    @Override
    public final void call(Object[] args) {
        switch (eventIndex) {
            case 0: { // EVENT_CONNECT
                d2.d_2.h(client, "this$0");
                Log.i("DeviceClient", "WebSocket connected");
                // After connect, connected is true and connecting is false; disconnect sets both
                // to false.
                client.connected = true;
                client.connecting = false;
                // Seeds lastPongTime with the connect time, so any age measured from it starts now
                // rather than from a pong of an earlier connection.
                client.lastPongTime = System.currentTimeMillis();
                // Resets backoff, so the next outage starts again from initialReconnectDelay with
                // zero attempts instead of continuing the previous escalation.
                client.reconnectAttempts = 0;
                client.reconnectDelay = client.initialReconnectDelay;

                client.reconnecting = false;
                // heartbeatJob is handed to y0_2.a before keep-alive is marked active. Its
                // reference is kept, unlike sessionJob, which disconnect clears.
                p1 heartbeat = client.heartbeatJob;
                if (heartbeat != null) y0_2.a(heartbeat);
                client.keepAliveActive = true;
                client.keepAliveStartTime = System.currentTimeMillis();

                // connectedCallback runs last, after every state field above is set, so it sees
                // connected true and the reset counters.
                q4.a_2 locProvider = client.connectedCallback;
                if (locProvider != null) {
                    locProvider.b();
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
                d2.d_2.h(client, "this$0");
                // This shape repeats in most cases below. The payload is extracted with k4.i_2.x0
                // only when args is non-null, and anything that is not an e6.c_2 makes the event a
                // silent no-op.
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                    String string = payloadObj.y("channel", "");
                    Log.d("DeviceClient", "PTT free on " + string);
                    q4.l_2 cb = client.pttFreeCallback;
                    if (cb != null) cb.d(string);
                }
                return;
            }
            case 10: { // EVENT_PTT_FORCE_RELEASED
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                    String channel = payloadObj.y("channel", "");
                    String reason = payloadObj.y("reason", "unknown");
                    // "by" is null when the key is absent, whereas channel and reason always get
                    // text from the values passed.
                    String by = payloadObj.a.containsKey("by") ? payloadObj.j("by") : null;
                    Log.w("DeviceClient", "PTT force released on " + channel + ": reason=" + reason + " by=" + by);
                    q4.q_2 cb = client.pttForceReleasedCallback;
                    if (cb != null) cb.c(channel, reason, by);
                }
                return;
            }
            case 11: // EVENT_PONG
                d2.d_2.h(client, "this$0");
                // A pong only refreshes lastPongTime; it carries no payload that is read.
                client.lastPongTime = System.currentTimeMillis();
                return;
            case 12: { // EVENT_VOICE_DATA
                d2.d_2.h(client, "this$0");
                // Null args, or a null extracted value, ends voice handling without a log.
                if (args == null) return;
                Object decoded = k4.i_2.x0(args);
                if (decoded == null) return;
                // This try covers all parsing and the handler call. A malformed frame or a
                // throwing handler is logged and the event dropped, and nothing is thrown out of
                // call().
                try {
                if (decoded instanceof e6.c_2) {
                    e6.c_2 jsonObj = (e6.c_2) decoded;
                    String speakerId = jsonObj.a.containsKey("speakerId") ? jsonObj.j("speakerId") : null;
                    String speakerName = jsonObj.a.containsKey("speakerName") ? jsonObj.j("speakerName") : null;
                    boolean isBroadcast = jsonObj.q("isBroadcast", false);
                    boolean isPrivate = jsonObj.q("isPrivate", false);
                    boolean isFullDuplex = jsonObj.q("isFullDuplex", false);
                    String codec = jsonObj.y("codec", "pcm");
                    // -1 marks an absent sequence number; the bare binary paths below pass the
                    // same marker.
                    long seq = jsonObj.a.containsKey("seq") ? jsonObj.i("seq") : -1L;
                    boolean isStored = jsonObj.q("isStored", false);
                    String msgId = jsonObj.a.containsKey("msgId") ? jsonObj.j("msgId") : null;

                    // 补发语音段：data 数组格式
                    if (isStored && jsonObj.a.containsKey("data") && jsonObj.a("data") instanceof e6.a_2) {
                        e6.a_2 segs = jsonObj.g("data");
                        List<VoiceFrame> frames = new ArrayList<>();
                        int segsSize = segs.a.size();
                        // A segment whose "data" is neither a ByteBuffer nor a byte[] is skipped,
                        // not treated as an error. A segment without its own "seq" or "codec"
                        // takes the message-level value: message seq 40 plus a segment lacking
                        // "seq" gives a frame with seq 40.
                        for (int i = 0; i < segsSize; i++) {
                                e6.c_2 seg = segs.c(i);
                                Object segDataObj = seg.a("data");
                                byte[] segData = null;
                                if (segDataObj instanceof ByteBuffer) {
                                    segData = ((ByteBuffer) segDataObj).array();
                                } else if (segDataObj instanceof byte[]) {
                                    segData = (byte[]) segDataObj;
                                }
                                if (segData == null) continue;
                                long segSeq = seg.a.containsKey("seq") ? seg.i("seq") : seq;
                                String segCodec = seg.y("codec", codec);
                                d2.d_2.g(segCodec, "optString(...)");
                                frames.add(new VoiceFrame(speakerId, speakerName, segSeq, segCodec, segData, true, msgId));
                            }
                            // The batch is delivered only if at least one segment was usable and
                            // msgId is present. Otherwise the whole stored message is dropped
                            // without a log line.
                            if (!frames.isEmpty() && msgId != null) {
                                // storedVoiceCallback must be a ServiceEventHandler, or the cast
                                // below throws ClassCastException. That exception is absorbed by
                                // the catch at the end of this case.
                                q4.r_2 cb = client.storedVoiceCallback;
                                if (cb != null) {
                                    String ch = jsonObj.y("channel", "");
                                    d2.d_2.g(ch, "optString(...)");
                                    ((ServiceEventHandler) cb).handle(ch, speakerName, msgId, frames);
                                }
                            }
                    } else {
                        // 普通语音帧
                        Object dataObj = jsonObj.a.containsKey("data") ? jsonObj.a("data") : null;
                        byte[] data = null;
                        if (dataObj instanceof ByteBuffer) {
                            // ByteBuffer.array() returns the whole backing array, ignoring
                            // position and limit. It throws for read-only or non-array-backed
                            // buffers, and here that lands in the catch below.
                            data = ((ByteBuffer) dataObj).array();
                        } else if (dataObj instanceof byte[]) {
                            data = (byte[]) dataObj;
                        } else if (dataObj instanceof String) {
                            // Flag 0 is Base64.DEFAULT. On IllegalArgumentException the string's
                            // own bytes in charset x4.a_2.b are used instead, so a string that is
                            // not Base64 still reaches the handler as audio data.
                            try {
                                data = Base64.decode((String) dataObj, 0);
                            } catch (IllegalArgumentException e) {
                                data = ((String) dataObj).getBytes(x4.a_2.b);
                            }
                        }
                        if (data != null) {
                            VoiceDataHandler handler = client.voiceDataCallback;
                            if (handler != null) {
                                handler.handle(speakerId, speakerName, data, isBroadcast, codec, seq, isPrivate, isFullDuplex);
                            }
                        } else {
                            // Only reached when "data" is missing or of an unrecognised type; the
                            // frame is dropped after this warning.
                            Log.w("DeviceClient", dataObj != null
                                ? "Unknown voice data type: " + dataObj.getClass()
                                : "voice_data missing 'data' field");
                        }
                    }
                } else if (decoded instanceof ByteBuffer) {
                    VoiceDataHandler handler = client.voiceDataCallback;
                    if (handler != null) {
                        byte[] data = ((ByteBuffer) decoded).array();
                        d2.d_2.g(data, "array(...)");
                        handler.handle(null, null, data, false, "pcm", -1L, false, false);
                    }
                } else if (decoded instanceof byte[]) {
                    VoiceDataHandler handler = client.voiceDataCallback;
                    if (handler != null) {
                        handler.handle(null, null, (byte[]) decoded, false, "pcm", -1L, false, false);
                    }
                }

                } catch (Exception e) {
                    Log.e("DeviceClient", "Error processing voice_data", e);
                }
                return;
            }
            case 13: { // EVENT_LATE_JOIN_START
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                    String channel = payloadObj.y("channel", "");
                    int count = payloadObj.s(0, "count");
                    Log.i("DeviceClient", "late-join start: channel=" + channel + " count=" + count);
                    q4.p_2 cb = client.lateJoinStartCallback;
                    if (cb != null) cb.invoke(channel, count);
                }
                return;
            }
            case 14: { // EVENT_LATE_JOIN_FRAME
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                Object dataObj = payloadObj.a.containsKey("data") ? payloadObj.a("data") : null;
                    byte[] data = null;
                    // Only ByteBuffer or byte[] data is accepted here. There is no Base64 string
                    // path as in live voice, so string data is silently dropped.
                    if (dataObj instanceof ByteBuffer) {
                        // ByteBuffer.array() returns the whole backing array and throws for
                        // read-only or non-array-backed buffers. Nothing in this case catches such
                        // an exception.
                        data = ((ByteBuffer) dataObj).array();
                    } else if (dataObj instanceof byte[]) {
                        data = (byte[]) dataObj;
                    }
                    if (data != null) {
                        q4.l_2 cb = client.lateJoinFrameCallback;
                        // Frame fields are parsed only when a late-join frame callback is
                        // registered.
                        if (cb != null) {
                            String sid = payloadObj.a.containsKey("speakerId") ? payloadObj.j("speakerId") : null;
                            String sname = payloadObj.a.containsKey("speakerName") ? payloadObj.j("speakerName") : null;
                            long lseq = payloadObj.a.containsKey("seq") ? payloadObj.i("seq") : -1L;
                            // Late-join frames pass "opus" for codec, while live voice passes
                            // "pcm"; keep the two apart if either changes.
                            String lcodec = payloadObj.y("codec", "opus");
                            d2.d_2.g(lcodec, "optString(...)");
                            boolean stored = payloadObj.q("isStored", false);
                            String mid = payloadObj.a.containsKey("msgId") ? payloadObj.j("msgId") : null;
                            cb.d(new VoiceFrame(sid, sname, lseq, lcodec, data, stored, mid));
                        }
                    }
                }
                return;
            }
            case 15: { // EVENT_LATE_JOIN_END
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                    String channel2 = payloadObj.y("channel", "");
                    int count2 = payloadObj.s(0, "count");
                    Log.i("DeviceClient", "late-join end: channel=" + channel2 + " count=" + count2);
                    q4.p_2 cb = client.lateJoinEndCallback;
                    if (cb != null) cb.invoke(channel2, count2);
                }
                return;
            }
            case 16: { // EVENT_CODEC_DOWNGRADED
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                    // The bitrate is in bits per second, as logged. 12000 is passed with "bitrate"
                    // here and 24000 in the upgrade case.
                    int bitrate = payloadObj.s(12000, "bitrate");
                    String reason = payloadObj.y("reason", null);
                    // lossRate stays null when absent, and the callback receives it as a nullable
                    // Double.
                    Double lossRate = payloadObj.a.containsKey("lossRate") ? payloadObj.e("lossRate") : null;
                    Log.i("DeviceClient", "codec downgrade -> " + bitrate + " bps (loss=" + lossRate + ")");
                    q4.q_2 cb = client.codecDowngradedCallback;
                    if (cb != null) cb.c(Integer.valueOf(bitrate), reason, lossRate);
                }
                return;
            }
            case 17: { // EVENT_CODEC_UPGRADED
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                    int bitrate = payloadObj.s(24000, "bitrate");
                    Log.i("DeviceClient", "codec upgrade -> " + bitrate + " bps");
                    q4.l_2 cb = client.codecUpgradedCallback;
                    if (cb != null) cb.d(Integer.valueOf(bitrate));
                }
                return;
            }
            case 18: { // EVENT_SOS_ALERT
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                String senderId = payloadObj.y("senderId", "");
                String senderName = payloadObj.y("senderName", "");
                // Each of lat, lng, battery and message is null when its key is missing or when m
                // reports it for that key, so SosAlert consumers must accept partial data.
                Double lat = (!payloadObj.a.containsKey("lat") || payloadObj.m("lat")) ? null : payloadObj.e("lat");
                Double lng = (!payloadObj.a.containsKey("lng") || payloadObj.m("lng")) ? null : payloadObj.e("lng");
                Integer battery = (!payloadObj.a.containsKey("battery") || payloadObj.m("battery")) ? null : payloadObj.f("battery");
                String message = (!payloadObj.a.containsKey("message") || payloadObj.m("message")) ? null : payloadObj.j("message");
                // The current time is what is passed alongside "timestamp", so the alert's time
                // can be the moment of receipt.
                long timestamp = ((Number) payloadObj.v(System.currentTimeMillis(), "timestamp")).longValue();

                Log.w("DeviceClient", "SOS alert from " + senderName + " (" + senderId + "): " +
                    "lat=" + lat + ", lng=" + lng + ", battery=" + battery);
                
                // The SOS callback is used only through its service field; a null callback means
                // alerts are logged but not acted on.
                ServiceTaskSeven sosTask = client.sosAlertCallback;
                if (sosTask != null) {
                    PocService service = sosTask.service;
                    // Catching Throwable means even Errors from the echo check or from SosManager
                    // are logged and swallowed. An alert whose senderId equals the local device id
                    // is treated as this device's own SOS coming back and never reaches
                    // SosManager. If sosManager is null, the alert is dropped silently.
                    try {
                        // 忽略自己发出的 SOS 回显
                        if (d2.d_2.a(senderId, service.getLocalDeviceId())) {
                            Log.d("PocService", "SOS alert echo from self ignored (senderId=" + senderId + ")");
                        } else {
                            SosAlert alert = new SosAlert(senderId, senderName, lat, lng, battery, message, timestamp, false);
                            SosManager sosManager = service.sosManager;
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
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                String senderId2 = payloadObj.y("senderId", "");
                // Unlike the alert, lat and lng here are primitive doubles and never null, with
                // 0.0 passed for each. Only battery stays nullable.
                double lat2 = payloadObj.r("lat", 0.0);
                double lng2 = payloadObj.r("lng", 0.0);
                Integer battery2 = (!payloadObj.a.containsKey("battery") || payloadObj.m("battery")) ? null : payloadObj.f("battery");

                Log.d("DeviceClient", "SOS location update from " + senderId2 + ": lat=" + lat2 + ", lng=" + lng2);
                
                // sosLocationUpdateCallback must be a ServiceEventHandler. The cast is not inside
                // any try, so ClassCastException leaves call().
                q4.r_2 cb = client.sosLocationUpdateCallback;
                if (cb != null) ((ServiceEventHandler) cb).handle(senderId2, lat2, lng2, battery2);
            }
                return;
            }
            case 20: { // EVENT_SOS_CANCELLED
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                String senderId3 = payloadObj.y("senderId", "");
                String reason = payloadObj.y("reason", "cancelled");

                Log.i("DeviceClient", "SOS cancelled: senderId=" + senderId3 + ", reason=" + reason);
                
                q4.p_2 cb = client.sosCancelledCallback;
                if (cb != null) cb.invoke(senderId3, reason);
            }
                return;
            }
            case 21: // EVENT_DISCONNECT
                d2.d_2.h(client, "this$0");
                Log.w("DeviceClient", "WebSocket disconnected");
                client.connected = false;
                client.connecting = false;
                // sessionJob is handed to y0_2.a and then nulled, so after disconnect no session
                // job is referenced. Reconnect counters are not touched here and keep their values
                // until the next connect.
                p1 sessionJob = client.sessionJob;
                if (sessionJob != null) y0_2.a(sessionJob);
                client.sessionJob = null;
                // disconnectedCallback fires only after connected is false and the session job is
                // cleared.
                q4.a_2 locProvider = client.disconnectedCallback;
                if (locProvider != null) locProvider.b();
                return;
            case 22: { // EVENT_SELECTIVE_CALL_GRANTED
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                String targetId = payloadObj.y("targetId", "");
                String targetName = payloadObj.y("targetName", "");
                boolean fullDuplex = payloadObj.q("fullDuplex", false);
                Log.i("DeviceClient", "Selective call granted: target=" + targetName + "(" + targetId + "), fullDuplex=" + fullDuplex);
                q4.q_2 cb = client.selectiveCallGrantedCallback;
                if (cb != null) cb.c(targetId, targetName, fullDuplex);
            }
                return;
            }
            case 23: { // EVENT_SELECTIVE_CALL_INCOMING
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                String callerId = payloadObj.y("callerId", "");
                String callerName = payloadObj.y("callerName", "");
                int callPriority = payloadObj.s(0, "priority");
                boolean isFullDuplex = payloadObj.q("fullDuplex", false);
                Log.i("DeviceClient", "Selective call incoming: " + callerName + "(" + callerId + "), priority=" + callPriority + ", fullDuplex=" + isFullDuplex);
                // Same precondition: selectiveCallIncomingCallback must be a ServiceEventHandler.
                q4.r_2 cb = client.selectiveCallIncomingCallback;
                if (cb != null) ((ServiceEventHandler) cb).handle(callerId, callerName, callPriority, isFullDuplex);
            }
                return;
            }
            case 24: { // EVENT_SELECTIVE_CALL_ENDED
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                    // Either id may be null here; both are forwarded unchanged, unlike the ""
                    // values used elsewhere.
                    String tId = payloadObj.a.containsKey("targetId") ? payloadObj.j("targetId") : null;
                    String cId = payloadObj.a.containsKey("callerId") ? payloadObj.j("callerId") : null;
                    String callReason = payloadObj.y("reason", "ended");
                    Log.i("DeviceClient", "Selective call ended: targetId=" + tId + ", callerId=" + cId + ", reason=" + callReason);
                    q4.q_2 cb = client.selectiveCallEndedCallback;
                    if (cb != null) cb.c(tId, cId, callReason);
                }
                return;
            }
            case 25: { // EVENT_FULL_DUPLEX_CALL_GRANTED
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                String sessionId = payloadObj.y("sessionId", "");
                String fdTargetId = payloadObj.y("targetId", "");
                String fdTargetName = payloadObj.y("targetName", "");
                Log.i("DeviceClient", "Full duplex call granted: session=" + sessionId + ", target=" + fdTargetName);
                q4.q_2 cb = client.fullDuplexCallGrantedCallback;
                if (cb != null) cb.c(sessionId, fdTargetId, fdTargetName);
            }
                return;
            }
            case 26: { // EVENT_FULL_DUPLEX_CALL_INCOMING
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                String sessionId2 = payloadObj.y("sessionId", "");
                String incomingCallerId = payloadObj.y("callerId", "");
                String incomingCallerName = payloadObj.y("callerName", "");
                Log.i("DeviceClient", "Full duplex call incoming: session=" + sessionId2 + ", caller=" + incomingCallerName);
                q4.q_2 cb = client.fullDuplexCallIncomingCallback;
                if (cb != null) cb.c(sessionId2, incomingCallerId, incomingCallerName);
            }
                return;
            }
            case 27: { // EVENT_FULL_DUPLEX_CALL_ENDED
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                String sessionId3 = payloadObj.y("sessionId", "");
                String callReason2 = payloadObj.y("reason", "ended");
                Log.i("DeviceClient", "Full duplex call ended: session=" + sessionId3 + ", reason=" + callReason2);
                q4.p_2 cb = client.fullDuplexCallEndedCallback;
                if (cb != null) cb.invoke(sessionId3, callReason2);
            }
                return;
            }
            case 28: { // EVENT_DEVICE_COMMAND
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                    // Forwarded only when t returns a non-null command array; an empty array is
                    // still forwarded.
                    e6.a_2 commands = payloadObj.t("commands");
                    if (commands != null) {
                        Log.w("DeviceClient", "Received device command, count=" + commands.a.size());
                        q4.l_2 cb = client.deviceCommandCallback;
                        if (cb != null) cb.d(commands);
                    }
                }
                return;
            }
            // Every eventIndex not matched above falls here and is handled as a geofence alert.
            // That includes any value above 28 and any negative value, so a new event index needs
            // its own case before this default.
            default: { // EVENT_GEOFENCE_ALERT
                d2.d_2.h(client, "this$0");
                Object payload = args != null ? k4.i_2.x0(args) : null;
                e6.c_2 payloadObj = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
                if (payloadObj != null) {
                String geoFenceId = payloadObj.y("fenceId", "");
                String geoFenceName = payloadObj.y("fenceName", "");
                boolean insideState = payloadObj.q("inside", false);
                Log.w("DeviceClient", "Geofence alert: " + geoFenceName + " (" + geoFenceId + "), inside=" + insideState);
                q4.q_2 cb = client.geofenceAlertCallback;
                if (cb != null) cb.c(geoFenceId, geoFenceName, insideState);
            }
                return;
            }
        }
    }

    private void onChannelList(Object[] args) {
        DeviceClient deviceClient = client;
        d2.d_2.h(deviceClient, "this$0");
        Object payload = args != null ? k4.i_2.x0(args) : null;
        // The channel list arrives as an e6.a_2, not an e6.c_2. An empty array is still forwarded
        // as an empty list.
        e6.a_2 payloadObject = (e6.a_2) (payload instanceof e6.a_2 ? payload : null);
        if (payloadObject != null) {
            List<String> channels = new ArrayList<>();
            int size = payloadObject.a.size();
            for (int i = 0; i < size; i++) {
                channels.add(payloadObject.d(i));
            }
            Log.i("DeviceClient", "channelList pushed: " + channels);
            q4.l_2 cb = deviceClient.channelListCallback;
            if (cb != null) cb.d(channels);
        }
    }

    private void onRegistrationFailed(Object[] args) {
        DeviceClient deviceClient = client;
        d2.d_2.h(deviceClient, "this$0");
        Object payload = args != null ? k4.i_2.x0(args) : null;
        e6.c_2 payloadObject = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
        if (payloadObject != null) {
            String reason = payloadObject.y("reason", "Unknown");
            LogUtils.log("Registration failed: ", reason, "DeviceClient");
            q4.l_2 cb = deviceClient.registrationFailedCallback;
            if (cb != null) cb.d(reason);
        }
    }

    private void onDeviceOnline(Object[] args) {
        DeviceClient deviceClient = client;
        d2.d_2.h(deviceClient, "this$0");
        Object payload = args != null ? k4.i_2.x0(args) : null;
        e6.c_2 payloadObject = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
        if (payloadObject != null) {
            String did = payloadObject.y("deviceId", "");
            String devname = payloadObject.y("name", "");
            String ch = payloadObject.y("channel", "");
            Log.d("DeviceClient", "Device online: " + devname + " (" + did + ") in " + ch);
            q4.q_2 cb = deviceClient.deviceOnlineCallback;
            if (cb != null) cb.c(did, devname, ch);
        }
    }

    private void onDeviceOffline(Object[] args) {
        DeviceClient deviceClient = client;
        d2.d_2.h(deviceClient, "this$0");
        Object payload = args != null ? k4.i_2.x0(args) : null;
        e6.c_2 payloadObject = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
        if (payloadObject != null) {
            String did = payloadObject.y("deviceId", "");
            String devname = payloadObject.y("name", "");
            String ch = payloadObject.y("channel", "");
            Log.d("DeviceClient", "Device offline: " + devname + " (" + did + ") from " + ch);
            q4.q_2 cb = deviceClient.deviceOfflineCallback;
            if (cb != null) cb.c(did, devname, ch);
        }
    }

    private void onApplyChannelResult(Object[] args) {
        DeviceClient deviceClient = client;
        d2.d_2.h(deviceClient, "this$0");
        Object payload = args != null ? k4.i_2.x0(args) : null;
        e6.c_2 payloadObject = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
        if (payloadObject != null) {
            boolean ok = payloadObject.q("ok", false);
            String msg = payloadObject.y("msg", "");
            Log.i("DeviceClient", "apply_channel_result: ok=" + ok + " msg=" + msg);
            q4.p_2 cb = deviceClient.applyChannelResultCallback;
            if (cb != null) cb.invoke(ok, msg);
        }
    }

    private void onPttGranted(Object[] args) {
        DeviceClient deviceClient = client;
        d2.d_2.h(deviceClient, "this$0");
        Object payload = args != null ? k4.i_2.x0(args) : null;
        e6.c_2 payloadObject = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
        if (payloadObject != null) {
            String ch = payloadObject.y("channel", "");
            Log.i("DeviceClient", "PTT granted on " + ch);
            q4.l_2 cb = deviceClient.pttGrantedCallback;
            if (cb != null) cb.d(ch);
        }
    }

    private void onPttDenied(Object[] args) {
        DeviceClient deviceClient = client;
        d2.d_2.h(deviceClient, "this$0");
        Object payload = args != null ? k4.i_2.x0(args) : null;
        e6.c_2 payloadObject = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
        if (payloadObject != null) {
            String ch = payloadObject.y("channel", "");
            String reason = payloadObject.y("reason", "unknown");
            String speakerId = payloadObject.a.containsKey("speakerId") ? payloadObject.j("speakerId") : null;
            String speakerName = payloadObject.a.containsKey("speakerName") ? payloadObject.j("speakerName") : null;
            Log.w("DeviceClient", "PTT denied on " + ch + ": reason=" + reason + ", speaker=" + speakerName);
            // pttDeniedCallback must be a ServiceEventHandler for this cast to succeed.
            q4.r_2 cb = deviceClient.pttDeniedCallback;
            if (cb != null) {
                ((ServiceEventHandler) cb).handle(ch, reason, speakerId, speakerName);
            }
        }
    }

    private void onPttTaken(Object[] args) {
        DeviceClient deviceClient = client;
        d2.d_2.h(deviceClient, "this$0");
        Object payload = args != null ? k4.i_2.x0(args) : null;
        e6.c_2 payloadObject = (e6.c_2) (payload instanceof e6.c_2 ? payload : null);
        if (payloadObject != null) {
            String channel = payloadObject.y("channel", "");
            String speakerId = payloadObject.y("speakerId", "");
            String speakerName = payloadObject.y("speakerName", "");
            Log.d("DeviceClient", "PTT taken by " + speakerName + " on " + channel);
            q4.q_2 cb = deviceClient.pttTakenCallback;
            if (cb != null) cb.c(channel, speakerId, speakerName);
        }
    }
}
