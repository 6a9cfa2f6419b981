/*
 * Decodes Socket.IO events for one DeviceClient and forwards each to the matching callback on that
 * client; every instance is bound to a single event id, and call() branches on it. Most branches
 * take the first socket argument, go on only when it is a JSONObject, read fields with fallback
 * defaults, log a summary, and invoke the client's listener field if one is set, so an unset
 * listener means the event is only logged. A few branches act directly: the area-call branch
 * switches the service's channel, the text-message branch emits an acknowledgement on the client's
 * socket, and the registration branch resets or applies role state and relaunches the
 * post-registration job. All state touched here lives on the shared DeviceClient: its listener
 * fields, socket, connection flag, role manager, identity and job references.
 */
package app.device;

import kotlin.collections.ArraysKt;
import app.callbacks.DeviceEventListener;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.text.StringsKt;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.fenvebex.app.PocService;
import net.fenvebex.app.R;

/**
 * Socket.IO 事件监听器：按 eventId 解析事件数据，并转交给 DeviceClient 上注册的回调。
 */
public final class SocketEventListener implements Emitter.Listener {

    /**
     * Chooses the branch that call() runs: 0 to 22 each decode one event, and any other value
     * falls through to the permission-denied logging branch. It is fixed at construction, so
     * decoding a different event needs a separate instance.
     */
    public final int eventId;
    /**
     * Client whose listener fields, socket, role manager and job references the branches read and
     * update; every listener built for the same client shares this one object.
     */
    public final DeviceClient client;

    /**
     * Binds a client to the id of the event this listener will decode; neither argument is
     * validated here, and a bad id only selects the default branch later.
     */
    public SocketEventListener(DeviceClient client, int eventId) {
        this.eventId = eventId;
        this.client = client;
    }

    /**
     * Invoked by the socket with the event's arguments; every branch looks only at the first
     * argument, and a null args array makes each map-based branch return without logging, while
     * the error and reconnect branches fall back to defaults instead.
     */
    @Override
    public final void call(Object[] args) {
        switch (eventId) {
            case 0: {
                Intrinsics.checkNotNullParameter(client, "this$0");
                // A payload that is not a JSONObject, or a null args array, is dropped silently with
                // no log line and no callback.
                Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                if (data != null) {
                    // Missing ids and names become empty strings and a missing inside flag becomes
                    // false, so the geofence listener can still be called with "" values.
                    String fenceId   = data.optString("fenceId", "");
                    String fenceName = data.optString("fenceName", "");
                    boolean inside   = data.optBoolean("inside", false);
                    android.util.Log.w("DeviceClient", "Geofence alert: " + fenceName + " (" + fenceId + "), inside=" + inside);
                    if (client.geofenceListener != null) {
                        Intrinsics.checkNotNull(fenceId);
                        Intrinsics.checkNotNull(fenceName);
                        client.geofenceListener.invoke(fenceId, fenceName, inside);
                    }
                }
                return;
            }
            case 1: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        // Absent coordinates and radius read as 0.0 and an absent channel as an
                        // empty string, which would still be joined below if the handler is set.
                        double lat    = data.optDouble("lat", 0.0);
                        double lng    = data.optDouble("lng", 0.0);
                        double radius = data.optDouble("radius", 0.0);
                        String channel = data.optString("channel", "");
                        // 移除 message / fromDeviceId 字段
                        // The backing map is checked first, so message is removed only when the
                        // key exists and holds a non-null value, while fromDeviceId is removed
                        // whenever the key exists at all.
                        if (data.has("message") && !data.isNull("message")) {
                            data.remove("message");
                        }
                        if (data.has("fromDeviceId")) {
                            data.remove("fromDeviceId");
                        }
                        android.util.Log.i("DeviceClient", "Area call: lat=" + lat + ", lng=" + lng + ", radius=" + radius + ", channel=" + channel);
                        if (client.areaCallHandler != null) {
                            Object[] formatArgs = new Object[2];
                            formatArgs[0] = channel;
                            // The radius is narrowed by an int cast, which truncates toward zero
                            // for display: 150.9 becomes 150 and 0.7 becomes 0.
                            formatArgs[1] = (int) radius;
                            PocService service = client.areaCallHandler.service;
                            // The status line comes from the sb_area_call resource formatted with
                            // the channel and the whole-number radius, and is posted with the
                            // level string "info".
                            String status = service.getString(R.string.sb_area_call, formatArgs);
                            service.setStatusText(status, "info");
                            // 切换到区域呼叫指定的频道
                            service.deviceClient.joinChannel(channel);
                            service._currentChannel.setValue(channel);
                        }
                    }
                    return;
            }
            case 2: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    // The message stays null until a first argument is found; any non-null object,
                    // even a map, is turned into text with toString().
                    String message = null;
                    Object firstArg = args != null ? ArraysKt.firstOrNull(args) : null;
                    if (firstArg != null) {
                        message = firstArg.toString();
                    }
                    // A null args array or a null first argument both end up logged and reported
                    // as "Unknown error".
                    if (message == null) {
                        message = "Unknown error";
                    }
                    android.util.Log.e("DeviceClient", "Connection error: " + message);
                    // The flag is cleared before the error listener runs, so code called from that
                    // listener already sees the client as disconnected.
                    client.connected = false;
                    if (client.onErrorListener != null) {
                        client.onErrorListener.invoke(message);
                    }
                    return;
            }
            case 3: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        // A missing channel gives an empty string, and the reassign listener is
                        // still called with it.
                        String channel = data.optString("channel", "");
                        android.util.Log.i("DeviceClient", "Dynamic reassign to channel: " + channel);
                        if (client.reassignListener != null) {
                            Intrinsics.checkNotNull(channel);
                            client.reassignListener.invoke(channel);
                        }
                    }
                    return;
            }
            case 4: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        // Caller and call ids default to empty strings, so an incomplete payload
                        // still reaches the video-call listener.
                        String callerId   = data.optString("callerId", "");
                        String callerName = data.optString("callerName", "");
                        String callId     = data.optString("callId", "");
                        DeviceClient.parseIceServers(data);
                        android.util.Log.i("DeviceClient", "Video call incoming: " + callerName + "(" + callerId + "), callId=" + callId);
                        if (client.videoCallListener != null) {
                            Intrinsics.checkNotNull(callerId);
                            Intrinsics.checkNotNull(callerName);
                            Intrinsics.checkNotNull(callId);
                            // fromDispatch defaults to false when absent and is read only when a
                            // listener is set; it is passed boxed as the fourth argument.
                            Boolean fromDispatch = data.optBoolean("fromDispatch", false);
                            ((DeviceEventListener) client.videoCallListener).onEvent(callerId, callerName, callId, fromDispatch);
                        }
                    }
                    return;
            }
            case 5: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        // to and callId default to empty strings; both ICE parsing and the log
                        // happen even when no granted listener is set.
                        String to     = data.optString("to", "");
                        String callId = data.optString("callId", "");
                        DeviceClient.parseIceServers(data);
                        android.util.Log.i("DeviceClient", "Video call granted to=" + to + ", callId=" + callId);
                        if (client.videoGrantedListener != null) {
                            Intrinsics.checkNotNull(to);
                            Intrinsics.checkNotNull(callId);
                            client.videoGrantedListener.invoke(to, callId);
                        }
                    }
                    return;
            }
            case 6: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        // Unlike most fields in this class, the failure reason falls back to
                        // "unknown" rather than an empty string.
                        String reason = data.optString("reason", "unknown");
                        android.util.Log.w("DeviceClient", "Video call failed: " + reason);
                        if (client.videoCallFailedListener != null) {
                            Intrinsics.checkNotNull(reason);
                            client.videoCallFailedListener.invoke(reason);
                        }
                    }
                    return;
            }
            case 7: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        String from   = data.optString("from", "");
                        String callId = data.optString("callId", "");
                        // The SDP text is passed on as the raw string from the payload, empty when
                        // absent; the answer branch that follows reads the same three fields and
                        // differs only in its handler and log text.
                        String sdp    = data.optString("sdp", "");
                        android.util.Log.i("DeviceClient", "Video offer from=" + from + ", callId=" + callId);
                        if (client.videoOfferHandler != null) {
                            Intrinsics.checkNotNull(from);
                            Intrinsics.checkNotNull(callId);
                            Intrinsics.checkNotNull(sdp);
                            client.videoOfferHandler.invoke(from, callId, sdp);
                        }
                    }
                    return;
            }
            case 8: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        String from   = data.optString("from", "");
                        String callId = data.optString("callId", "");
                        // Same field handling as the offer branch: from, callId and sdp each
                        // default to an empty string before reaching the answer handler.
                        String sdp    = data.optString("sdp", "");
                        android.util.Log.i("DeviceClient", "Video answer from=" + from + ", callId=" + callId);
                        if (client.videoAnswerHandler != null) {
                            Intrinsics.checkNotNull(from);
                            Intrinsics.checkNotNull(callId);
                            Intrinsics.checkNotNull(sdp);
                            client.videoAnswerHandler.invoke(from, callId, sdp);
                        }
                    }
                    return;
            }
            case 9: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        String from      = data.optString("from", "");
                        String callId    = data.optString("callId", "");
                        // The candidate is forwarded as a single string, empty when absent; it is
                        // not parsed or checked here.
                        String candidate = data.optString("candidate", "");
                        android.util.Log.i("DeviceClient", "Video ice from=" + from + ", callId=" + callId);
                        if (client.videoIceHandler != null) {
                            Intrinsics.checkNotNull(from);
                            Intrinsics.checkNotNull(callId);
                            Intrinsics.checkNotNull(candidate);
                            client.videoIceHandler.invoke(from, callId, candidate);
                        }
                    }
                    return;
            }
            case 10: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        String from   = data.optString("from", "");
                        String callId = data.optString("callId", "");
                        // A missing reason is reported as "ended", the same fallback the
                        // monitor-stop branch uses.
                        String reason = data.optString("reason", "ended");
                        android.util.Log.i("DeviceClient", "Video call end from=" + from + ", callId=" + callId + ", reason=" + reason);
                        if (client.videoEndHandler != null) {
                            Intrinsics.checkNotNull(from);
                            Intrinsics.checkNotNull(callId);
                            Intrinsics.checkNotNull(reason);
                            client.videoEndHandler.invoke(from, callId, reason);
                        }
                    }
                    return;
            }
            case 11: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        String sessionId = data.optString("sessionId", "");
                        // Each object entry of iceServers adds one IceServer in list order;
                        // entries for which optJSONObject returns null are skipped, and a missing array
                        // leaves the list empty.
                        ArrayList servers = new ArrayList();
                        JSONArray iceArray = data.optJSONArray("iceServers");
                        if (iceArray != null) {
                            int count = iceArray.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject obj = iceArray.optJSONObject(i);
                                if (obj != null) {
                                    String urls = obj.optString("urls", "");
                                    Intrinsics.checkNotNullExpressionValue(urls, "optString(...)");
                                    // username and credential become null when the payload marks
                                    // them null, so the IceServer can tell "no credential" apart
                                    // from an empty one.
                                    String username = obj.isNull("username") ? null : obj.optString("username", "");
                                    String credential = obj.isNull("credential") ? null : obj.optString("credential", "");
                                    servers.add(new IceServer(urls, username, credential));
                                }
                            }
                        }
                        // Ensures the monitor listener never receives an empty list: with no
                        // iceServers key, an empty array or no object entries, one STUN entry
                        // without credentials is used, so the logged count is always at least 1.
                        if (servers.isEmpty()) {
                            servers.add(new IceServer("stun:stun.l.google.com:19302", null, null));
                        }
                        android.util.Log.i("DeviceClient", "Monitor request: sessionId=" + sessionId + ", iceServers=" + servers.size());
                        if (client.monitorRequestListener != null) {
                            Intrinsics.checkNotNull(sessionId);
                            client.monitorRequestListener.invoke(sessionId, servers);
                        }
                    }
                    return;
            }
            case 12: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        // Session id and SDP default to empty strings; the answer is forwarded
                        // only to monitorAnswerListener and nothing is stored on the client.
                        String sessionId = data.optString("sessionId", "");
                        String sdp       = data.optString("sdp", "");
                        android.util.Log.i("DeviceClient", "Monitor answer: sessionId=" + sessionId);
                        if (client.monitorAnswerListener != null) {
                            Intrinsics.checkNotNull(sessionId);
                            Intrinsics.checkNotNull(sdp);
                            client.monitorAnswerListener.invoke(sessionId, sdp);
                        }
                    }
                    return;
            }
            case 13: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        String sessionId = data.optString("sessionId", "");
                        // The candidate string is passed through unchanged alongside its session
                        // id, empty when absent.
                        String candidate = data.optString("candidate", "");
                        android.util.Log.i("DeviceClient", "Monitor ice: sessionId=" + sessionId);
                        if (client.monitorIceListener != null) {
                            Intrinsics.checkNotNull(sessionId);
                            Intrinsics.checkNotNull(candidate);
                            client.monitorIceListener.invoke(sessionId, candidate);
                        }
                    }
                    return;
            }
            case 14: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        String sessionId = data.optString("sessionId", "");
                        // A missing reason becomes "ended", so the stop listener always receives
                        // some reason text.
                        String reason    = data.optString("reason", "ended");
                        android.util.Log.i("DeviceClient", "Monitor stop: sessionId=" + sessionId + ", reason=" + reason);
                        if (client.monitorStopListener != null) {
                            Intrinsics.checkNotNull(sessionId);
                            Intrinsics.checkNotNull(reason);
                            client.monitorStopListener.invoke(sessionId, reason);
                        }
                    }
                    return;
            }
            case 15: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        // Only the session id is taken from the payload; an empty id is still
                        // forwarded to the switch-camera listener.
                        String sessionId = data.optString("sessionId", "");
                        android.util.Log.i("DeviceClient", "Monitor switch camera: sessionId=" + sessionId);
                        if (client.monitorSwitchCameraListener != null) {
                            Intrinsics.checkNotNull(sessionId);
                            client.monitorSwitchCameraListener.invoke(sessionId);
                        }
                    }
                    return;
            }
            case 16: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        // Every text field defaults to an empty string, priority to 0 and ts to
                        // the device clock, so a message without ts is stamped with its arrival
                        // time.
                        String msgId = data.optString("msgId", "");
                        Intrinsics.checkNotNullExpressionValue(msgId, "optString(...)");
                        String fromId = data.optString("fromId", "");
                        Intrinsics.checkNotNullExpressionValue(fromId, "optString(...)");
                        String fromName = data.optString("fromName", "");
                        Intrinsics.checkNotNullExpressionValue(fromName, "optString(...)");
                        String toType = data.optString("toType", "");
                        Intrinsics.checkNotNullExpressionValue(toType, "optString(...)");
                        String toId = data.optString("toId", "");
                        Intrinsics.checkNotNullExpressionValue(toId, "optString(...)");
                        String body = data.optString("body", "");
                        Intrinsics.checkNotNullExpressionValue(body, "optString(...)");
                        int priority = data.optInt("priority", 0);
                        long timestamp = data.optLong("ts", System.currentTimeMillis());
                        TextMessage msg = new TextMessage(msgId, fromId, fromName, toType, toId, body, priority, timestamp);
                        // Only the logged copy of the body is shortened, using a limit of 40; the
                        // TextMessage handed to the listener keeps the full body.
                        String shortBody = StringsKt.take(body, 40);
                        android.util.Log.i("DeviceClient", "Text message from " + fromName + " (" + fromId + "): " + shortBody);
                        // 发送 ACK
                        Socket sock = client.socket;
                        // The acknowledgement is emitted before the listener runs and only while
                        // the client still holds a socket; without one the message is still
                        // delivered but never acknowledged.
                        if (sock != null) {
                            JSONObject ackData = new JSONObject();
                            try { ackData.put("msgId", msgId); } catch (org.json.JSONException ignored) { }
                            sock.emit("text_message_ack", ackData);
                        }
                        // Delivery does not depend on the acknowledgement; with no text listener
                        // set the message is acknowledged and logged but otherwise discarded.
                        if (client.textMessageListener != null) {
                            client.textMessageListener.invoke(msg);
                        }
                    }
                    return;
            }
            case 17: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        String message = data.optString("message", "");
                        Intrinsics.checkNotNull(message);
                        // A missing or blank message discards the whole broadcast, with no log
                        // line and no callback.
                        if (!StringsKt.isBlank(message)) {
                            int priority = data.optInt("priority", 0);
                            long timestamp;
                            try {
                                // Every path through this block assigns timestamp: a blank value,
                                // a null parse result or any exception during parsing all fall
                                // back to the current time.
                                String tsStr = data.optString("timestamp", "");
                                Intrinsics.checkNotNull(tsStr);
                                if (!StringsKt.isBlank(tsStr)) {
                                    // A fresh formatter is built for each event; the zone is set
                                    // to UTC because the quoted 'Z' in the pattern is matched as a
                                    // literal letter and not read as a zone.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    Date date = sdf.parse(tsStr);
                                    if (date != null) {
                                        timestamp = date.getTime();
                                    } else {
                                        timestamp = System.currentTimeMillis();
                                    }
                                } else {
                                    timestamp = System.currentTimeMillis();
                                }
                            } catch (Exception e) {
                                timestamp = System.currentTimeMillis();
                            }
                            // Channel entries are copied one by one in their original order; a
                            // missing channels key gives an empty list rather than null.
                            JSONArray channelsArray = data.optJSONArray("channels");
                            ArrayList channels = new ArrayList();
                            if (channelsArray != null) {
                                int count = channelsArray.length();
                                for (int i = 0; i < count; i++) {
                                    channels.add(channelsArray.opt(i));
                                }
                            }
                            // Only the logged copy is shortened, using a limit of 60; the
                            // broadcast listener gets the full message text.
                            String shortMessage = StringsKt.take(message, 60);
                            android.util.Log.i("DeviceClient", "Broadcast received: priority=" + priority + " channels=" + channels + " msg=" + shortMessage);

                            if (client.broadcastListener != null) {
                                ((DeviceEventListener) client.broadcastListener).onEvent(message, channels, priority, timestamp);
                            }
                        }
                    }
                    return;
            }
            case 18: {
                    Intrinsics.checkNotNullParameter(client, "this$0");
                    Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                    JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                    if (data != null) {
                        // Either sub-object may be null when its key is absent, and both are
                        // passed to the OTA listener exactly as read, without further checks.
                        JSONObject redirect = data.optJSONObject("redirect");
                        JSONObject pkg = data.optJSONObject("package");
                        android.util.Log.i("DeviceClient", "OTA config received: redirect=" + redirect + ", package=" + pkg);
                        if (client.otaConfigListener != null) {
                            client.otaConfigListener.invoke(redirect, pkg);
                        }
                    }
                    return;
            }
            case 19: {
                Intrinsics.checkNotNullParameter(client, "this$0");
                Object data = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject object = data instanceof JSONObject ? (JSONObject)data : null;
                if (object != null) {
                    // A missing playbackGain reads as -1.0, which fails the range test below and
                    // so picks the default: 3.0 is kept, while -1.0 or 5.0 become 2.2. The other
                    // values default to AGC on, elastic on, alpha 1.15 and delay 3, and none of
                    // them is range-checked.
                    float gain = (float)object.optDouble("playbackGain", -1.0);
                    boolean agc = object.optBoolean("downlinkAgc", true);
                    boolean elastic = object.optBoolean("elasticEnabled", true);
                    float alpha = (float)object.optDouble("elasticAlpha", 1.15);
                    int delay = object.optInt("jitterMaxDelay", 3);

                    // 超出 0.5~4.0 范围（或缺省）时使用默认增益 2.2
                    float validGain = (gain >= 0.5f && gain <= 4.0f) ? gain : 2.2f;
                    android.util.Log.i("DeviceClient", "audio_config received: playbackGain=" + validGain + ", downlinkAgc=" + agc + ", elasticEnabled=" + elastic + ", elasticAlpha=" + alpha + ", jitterMaxDelay=" + delay);

                    if (client.audioConfigListener != null) {
                        client.audioConfigListener.invoke(validGain, agc, elastic, alpha, delay);
                    }
                }
                return;
            }
            case 20: {
                Intrinsics.checkNotNullParameter(client, "this$0");
                Object rawAttempt = args != null ? ArraysKt.firstOrNull(args) : null;
                // The attempt counter is used only when the first argument is an Integer; a null
                // argument or any other type counts as attempt 0.
                Integer attemptInt = rawAttempt instanceof Integer ? (Integer)rawAttempt : null;
                int attempt = attemptInt != null ? attemptInt.intValue() : 0;
                long baseDelay = 1000L;
                // The logged estimate is 1000 ms times 2 to the power of attempt minus one, with
                // the exponent floored at 0 and the result capped at 8000: attempts 0 and 1 give
                // 1000, 3 gives 4000, 4 gives 8000, and 6 would give 32000 but is capped to 8000.
                // This branch only logs and schedules nothing itself.
                long expectedDelay = (long)(Math.pow(2.0, attempt - 1 < 0 ? 0 : attempt - 1) * baseDelay);
                if (expectedDelay > 8000L) {
                    expectedDelay = 8000L;
                }
                android.util.Log.i("DeviceClient", "Reconnect attempt #" + attempt + " (exponential backoff ~" + expectedDelay + "ms)");
                return;
            }
            case 21: {
                Intrinsics.checkNotNullParameter(client, "this$0");
                Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                if (data != null) {
                    String deviceId = data.optString("deviceId", "");
                    String name     = data.optString("name", "");
                    // Unlike deviceId and name, channel defaults to null, so the register listener
                    // may receive a null channel alongside the list read just below.
                    String currentChannel = data.optString("channel", null);
                    JSONArray channelArray = data.optJSONArray("channels");
                    ArrayList channelList = new ArrayList();
                    if (channelArray != null) {
                        int count = channelArray.length();
                        for (int i = 0; i < count; i++) {
                            channelList.add(channelArray.opt(i));
                        }
                    }
                    android.util.Log.i("DeviceClient", "Registered: deviceId=" + deviceId + ", name=" + name + ", channel=" + currentChannel + ", channels=" + channelList);

                    // 角色信息处理
                    JSONObject roleObj = data.optJSONObject("role");
                    if (roleObj != null) {
                        // Role data in the registration payload is applied with the same flag
                        // value the role-update branch passes.
                        client.roleManager.applyRoleInfo(roleObj, true);
                    } else {
                        // Without role data every cached role value is reset to fixed defaults,
                        // current role "user" and default role "member", and the persisted
                        // role_info_json entry is removed so the old role does not come back from
                        // preferences.
                        RoleManager mgr = client.roleManager;
                        mgr.currentRole = "user";
                        mgr.cachedRoles.clear();
                        mgr.roleInfo = null;
                        mgr.grantedPermissions.clear();
                        mgr.defaultRole = "member";
                        mgr.prefs.edit().remove("role_info_json").apply();
                        android.util.Log.i("RoleManager", "角色缓存已清空，退回默认放行态");
                    }

                    // The new device id is stored on the client before the job is relaunched and
                    // before the register listener runs, so both run after the id has changed.
                    client.identity.deviceId = deviceId;
                    Intrinsics.checkNotNull(deviceId);
                    // 取消上一次的注册后任务，再在 IO 调度器上重新启动
                    Job previousJob = client.connectJob;
                    if (previousJob != null) {
                        previousJob.cancel(null);
                    }
                    // The field is cleared right after cancelling, so from then until the relaunch
                    // the client holds no reference to the cancelled job.
                    client.connectJob = null;
                    // Records when this registration was handled, set just before the new
                    // post-registration job is launched on the IO dispatcher.
                    client.registeredAt = System.currentTimeMillis();
                    client.connectJob = BuildersKt.launch(
                            client.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                            new PostRegisterCoroutine(client, null)
                    );
                    // The listener gets the possibly null single channel together with the
                    // possibly empty channel list, after the role state and job restart are done.
                    if (client.registerListener != null) {
                        Intrinsics.checkNotNull(name);
                        ((DeviceEventListener) client.registerListener).onEvent(deviceId, name, currentChannel, channelList);
                    }
                }
                return;
            }
            case 22: {
                Intrinsics.checkNotNullParameter(client, "this$0");
                Object raw = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : null;
                if (data != null) {
                    // The whole payload is treated as role data; unlike the registration branch, a
                    // payload that is not a JSONObject leaves the role state untouched rather than
                    // resetting it.
                    client.roleManager.applyRoleInfo(data, true);
                }
                return;
            }
            // Every event id outside 0 to 22 ends up here; the branch only logs the denied action
            // and reason, with the reason defaulting to "permission_denied", and calls no
            // listener.
            default: {
                Intrinsics.checkNotNullParameter(client, "this$0");
                Object data = args != null ? ArraysKt.firstOrNull(args) : null;
                JSONObject object = data instanceof JSONObject ? (JSONObject)data : null;
                if (object != null) {
                    String action = object.optString("action", "");
                    String reason = object.optString("reason", "permission_denied");
                    android.util.Log.w("DeviceClient", "Permission denied: action=" + action + " reason=" + reason);
                }
                return;
            }
        }
    }
}
