/*
 * STAND-IN for the dispatch platform: not the real platform, not shipped with the app.
 * A small in-memory Socket.IO server on 127.0.0.1 (netty-socketio) that the app's DeviceClient talks to in tests and
 * in the start command. It keeps registered devices (id + token), channels, members and online state, answers from
 * what the requests did, and relays between connected devices.
 *
 * Device Socket.IO events (wire names; DeviceClient binds them to its listener slots):
 *
 *   device -> server          payload                                   server's answer
 *   register                  {deviceId, token, version, codec}          registered {deviceId, name, channel, channels[]}
 *                                                                        + channel_list [names] to it
 *                                                                        + device_online {deviceId, name, channel} to the
 *                                                                          channel's other devices
 *                                                                        or registration_failed {reason}: unknown_device,
 *                                                                          invalid_token, device_disabled (after stun)
 *   heartbeat                 {deviceId}                                 pong
 *   join_channel              {channel}                                  apply_channel_result {ok, msg}
 *   regroup                   {channel}                                  apply_channel_result {ok, msg}
 *   ack_command               {commandId, result}                        recorded (acks(deviceId))
 *   location_update           {deviceId, provider, lat, lng, accuracy?, altitude?, speed?}   recorded as the
 *                                                                        registered device's position (lat, lng)
 *   ptt_request               {priority}                                 the channel's floor, one device at a time:
 *                                                                        ptt_granted {channel} to it + ptt_taken
 *                                                                          {channel, speakerId, speakerName} to the others
 *                                                                        or ptt_denied {channel, reason: busy, speakerId,
 *                                                                          speakerName} while another device holds it
 *   ptt_release               {}                                         ptt_free {channel} to the channel (holder only)
 *   voice_data                {data (Base64 text)}                             from the floor holder: voice_data {channel,
 *                                                                          speakerId, speakerName, codec, seq, data} to the
 *                                                                          channel's other devices (seq counts per channel);
 *                                                                          in a selective call only to its peer, isPrivate: true
 *   voice_nack                {channel, seqs[]}                          the kept frames with those seqs again, to it:
 *                                                                          voice_data {channel, speakerId, speakerName, codec,
 *                                                                          isStored: true, msgId, data:[{seq, codec, data
 *                                                                          (Base64)}]}
 *   offline_voice_send        {channel, frames:[{seq, codec, data (Base64)}]}   ack {ok, msgId} + the same stored
 *                                                                          voice_data to the channel's other online devices
 *   network_quality           {rtt, lossRate}                            recorded (qualityReports, as deviceId:lossRate)
 *   (register, after the above) the channel's kept frames (last 50) it has not heard: late_join_start {channel, count},
 *                             late_join_frame {channel, speakerId, speakerName, seq, codec, data (Base64)} each,
 *                             late_join_end {channel, count}
 *   text_message              {toType: channel|device, toId, body}       ack {ok, msgId} (ok false: no such channel or
 *                                                                          device) + text_message {msgId, fromId, fromName,
 *                                                                          toType, toId, body, priority: 0, ts} to the
 *                                                                          channel's other online devices, or to the device
 *   text_message_ack          {msgId}                                    recorded (deliveredTo(msgId))
 *   (disconnect)                                                         device_offline {deviceId, name, channel} to others
 *                                                                        (+ ptt_free when it held the floor)
 *   sos_alert                 {lat?, lng?, battery?, message?, timestamp} sos_alert {senderId, senderName, + the same} to
 *                                                                          every other online device
 *   sos_location_update       {lat, lng, battery?}                       sos_location_update {senderId, + the same} to them
 *   sos_cancel                {reason}                                   sos_cancelled {senderId, reason} to them
 *
 *   get_online_devices        {}                                         ack {devices:[{deviceId, name}]} (online now)
 *   video_call_request        {to, callId}                               video_call_incoming {callerId, callerName, callId,
 *                                                                          fromDispatch:false, iceServers:[]} to `to`, or
 *                                                                          video_call_failed {reason: offline} to the caller
 *   video_call_accept         {to, callId}                               video_call_granted {to: acceptor, callId, iceServers}
 *                                                                          to `to` (the caller)
 *   video_call_reject         {to, callId, reason}                       video_call_failed {reason} to `to`
 *   video_offer / video_answer {to, callId, sdp}                         the same to `to`, with from instead of to
 *   video_ice                 {to, callId, candidate}                    (relayed the same way)
 *   video_call_end            {to, callId, reason}                       (relayed the same way)
 *   full_duplex_call_request  {targetId}                                 full_duplex_call_incoming {sessionId, callerId,
 *                                                                          callerName} to the target, or
 *                                                                          full_duplex_call_ended {sessionId, reason: offline}
 *   full_duplex_call_accept   {sessionId}                                full_duplex_call_granted {sessionId, targetId,
 *                                                                          targetName} to the caller
 *   full_duplex_call_reject   {sessionId, reason}                        full_duplex_call_ended {sessionId, reason} to caller
 *   full_duplex_call_end      {sessionId}                                full_duplex_call_ended {sessionId, reason: ended}
 *                                                                          to both
 *   selective_call_request    {targetId, fullDuplex}                     selective_call_granted {targetId, targetName,
 *                                                                          fullDuplex} + selective_call_incoming {callerId,
 *                                                                          callerName, priority: 0, fullDuplex} to the target
 *   selective_call_end        {targetId}                                 selective_call_ended {targetId, callerId, reason}
 *                                                                          to both
 *   monitor_offer             {sessionId, sdp}                           kept (monitorOffer); the dispatcher answers with
 *                                                                          answerMonitor
 *   monitor_ice               {sessionId, candidate}                     kept (monitorCandidates)
 *   server -> device (admin calls below)
 *   ota_config                {package:{url, version}} of the latest published release      pushOtaConfig
 *   device_command            {commands:[{id, command: stun|revive|kill|<config>, params}]}   pushCommand
 *                             stun marks the device disabled (its register then fails with device_disabled), revive clears it
 *   channel_list              [names]                                    pushChannelList
 *   dynamic_regroup           {channel}                                  pushRegroup (the device answers with regroup)
 *   broadcast                 {message, priority, timestamp (UTC ISO), channels[]}   pushBroadcast, to the online
 *                                                                          devices of those channels
 *   (server disconnect)                                                  dropConnection
 *   monitor_request           {sessionId, iceServers:[{urls}]}           requestMonitor (the device publishes: monitor_offer)
 *   monitor_answer / monitor_ice {sessionId, sdp | candidate}            answerMonitor: an answer to the device's offer (its
 *                                                                          m-lines, receive only) and one candidate
 *   monitor_switch_camera     {sessionId}                                switchMonitorCamera
 *   monitor_stop              {sessionId, reason}                        stopMonitor
 *   codec_downgraded          {bitrate, reason, lossRate}                pushCodecDowngrade
 *   codec_upgraded            {bitrate}                                  pushCodecUpgrade
 *   (lost voice frame)        the relay skips one seq to one device      loseVoiceFrame
 *
 * Notice Socket.IO namespace /notice: notice {id, title, body, type, url, ts} to every connected notice socket
 * (pushNotice). HTTP on the same port: the update host's endpoints (UpdateServer, `updates`) and the account and
 * registration API (AccountServer, `accounts`).
 *
 * Run: java stub.platform.PlatformServer [port]   (or -Dstub.port=PORT; default 3000). Devices come from
 * -Dstub.devices=id:token:name[:channel],...  (default ANDROID-001:auto:Android Phone:general).
 */
package stub.platform;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlatformServer {
    /** One registered device of the platform. */
    public static final class Device {
        public final String id;
        public final String token;
        public final String name;
        public volatile String channel;
        public volatile boolean disabled;
        public volatile SocketIOClient client;
        public volatile String version;
        public volatile String codec;
        public volatile Double lat, lng;
        public final List<Map<String, Object>> acks = new CopyOnWriteArrayList<>();

        Device(String id, String token, String name, String channel) {
            this.id = id;
            this.token = token;
            this.name = name;
            this.channel = channel;
        }

        public boolean online() {
            SocketIOClient c = client;
            return c != null && c.isChannelOpen();
        }
    }

    private final SocketIOServer server;
    private final SocketIONamespace notices;
    /** The update host's releases, served over HTTP on this port. */
    public final UpdateServer updates = new UpdateServer();
    /** Accounts, registration and login, served over HTTP on this port. */
    public final AccountServer accounts = new AccountServer(this);
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final List<String> channels = new CopyOnWriteArrayList<>();
    /** Socket session id -> device id, for the sockets that registered. */
    private final Map<java.util.UUID, String> sessions = new ConcurrentHashMap<>();
    /** Full-duplex calls: session id -> {caller id, callee id}. */
    private final Map<String, String[]> fullDuplexCalls = new ConcurrentHashMap<>();
    /** Devices in a selective call, each to its peer. */
    private final Map<String, String> selectiveCalls = new ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger sessionIds = new java.util.concurrent.atomic.AtomicInteger();
    /** Monitor sessions: session id -> the device's offer SDP. */
    public final Map<String, String> monitorOffers = new ConcurrentHashMap<>();
    public final List<String> monitorCandidates = new CopyOnWriteArrayList<>();
    /** Channel -> id of the device holding its floor. */
    private final Map<String, String> floors = new ConcurrentHashMap<>();
    private final Map<String, Long> voiceSeqs = new ConcurrentHashMap<>();
    private final VoiceStore voices = new VoiceStore();
    public final List<String> qualityReports = new CopyOnWriteArrayList<>();
    private final java.util.concurrent.atomic.AtomicInteger storedIds = new java.util.concurrent.atomic.AtomicInteger();
    /** Every event received, in order, as "event:deviceId" (for tests and logs). */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Text messages relayed, in order, as sent to their receivers. */
    public final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
    /** Message id -> ids of the devices that acknowledged it. */
    private final Map<String, List<String>> delivered = new ConcurrentHashMap<>();

    public PlatformServer(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAllowCustomRequests(true);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void initChannel(io.netty.channel.Channel ch) throws Exception {
                super.initChannel(ch);
                ch.pipeline().replace(WRONG_URL_HANDLER, "http", updates.nettyHandler(accounts));
            }
        });
        notices = server.addNamespace("/notice");
        channels.add("general");
        server.addDisconnectListener(this::onDisconnect);
        on("register", this::onRegister);
        on("heartbeat", (c, d, data) -> c.sendEvent("pong"));
        on("join_channel", (c, d, data) -> joinChannel(c, d, (String) data.get("channel")));
        on("regroup", (c, d, data) -> joinChannel(c, d, (String) data.get("channel")));
        on("ack_command", (c, d, data) -> { if (d != null) d.acks.add(data); });
        on("sos_alert", (c, d, data) -> toOthers(d, "sos_alert", data));
        on("sos_location_update", (c, d, data) -> toOthers(d, "sos_location_update", data));
        on("sos_cancel", (c, d, data) -> toOthers(d, "sos_cancelled", Map.of("reason", String.valueOf(data.get("reason")))));
        on("location_update", (c, d, data) -> {
            if (d == null) return;
            d.lat = ((Number) data.get("lat")).doubleValue();
            d.lng = ((Number) data.get("lng")).doubleValue();
        });
        onAck("get_online_devices", (c, d, data) -> Map.of("devices", onlineDevices()));
        on("video_call_request", this::onVideoCallRequest);
        on("video_call_accept", (c, d, data) -> send(devices.get(data.get("to")), "video_call_granted",
                Map.of("to", d.id, "callId", data.get("callId"), "iceServers", List.of())));
        on("video_call_reject", (c, d, data) -> send(devices.get(data.get("to")), "video_call_failed",
                Map.of("reason", String.valueOf(data.get("reason")))));
        for (String e : List.of("video_offer", "video_answer", "video_ice", "video_call_end")) on(e, (c, d, data) -> relay(e, d, data));
        on("full_duplex_call_request", this::onFullDuplexRequest);
        on("full_duplex_call_accept", (c, d, data) -> {
            String[] call = fullDuplexCalls.get(String.valueOf(data.get("sessionId")));
            if (call != null) send(devices.get(call[0]), "full_duplex_call_granted",
                    Map.of("sessionId", data.get("sessionId"), "targetId", d.id, "targetName", d.name));
        });
        on("full_duplex_call_reject", (c, d, data) -> {
            String[] call = fullDuplexCalls.remove(String.valueOf(data.get("sessionId")));
            if (call != null) send(devices.get(call[0]), "full_duplex_call_ended",
                    Map.of("sessionId", data.get("sessionId"), "reason", String.valueOf(data.get("reason"))));
        });
        on("full_duplex_call_end", (c, d, data) -> {
            String[] call = fullDuplexCalls.remove(String.valueOf(data.get("sessionId")));
            if (call != null) for (String id : call) send(devices.get(id), "full_duplex_call_ended",
                    Map.of("sessionId", data.get("sessionId"), "reason", "ended"));
        });
        on("selective_call_request", (c, d, data) -> {
            Device to = devices.get(String.valueOf(data.get("targetId")));
            boolean fullDuplex = Boolean.TRUE.equals(data.get("fullDuplex"));
            if (to == null || !to.online()) {
                c.sendEvent("selective_call_ended", Map.of("targetId", String.valueOf(data.get("targetId")), "reason", "offline"));
                return;
            }
            selectiveCalls.put(d.id, to.id);
            selectiveCalls.put(to.id, d.id);
            c.sendEvent("selective_call_granted", Map.of("targetId", to.id, "targetName", to.name, "fullDuplex", fullDuplex));
            send(to, "selective_call_incoming", Map.of("callerId", d.id, "callerName", d.name, "priority", 0, "fullDuplex", fullDuplex));
        });
        on("selective_call_end", (c, d, data) -> {
            Device to = devices.get(String.valueOf(data.get("targetId")));
            Map<String, Object> ended = Map.of("targetId", String.valueOf(data.get("targetId")), "callerId", d.id, "reason", "ended");
            selectiveCalls.remove(d.id);
            selectiveCalls.remove(String.valueOf(data.get("targetId")));
            c.sendEvent("selective_call_ended", ended);
            send(to, "selective_call_ended", ended);
        });
        on("monitor_offer", (c, d, data) -> monitorOffers.put(String.valueOf(data.get("sessionId")), String.valueOf(data.get("sdp"))));
        on("monitor_ice", (c, d, data) -> monitorCandidates.add(String.valueOf(data.get("candidate"))));
        on("ptt_request", (c, d, data) -> { if (d != null) requestFloor(d); });
        on("ptt_release", (c, d, data) -> { if (d != null) releaseFloor(d); });
        on("voice_data", (c, d, data) -> { if (d != null) relayVoice(d, data.get("data")); });
        onAck("text_message", this::onTextMessage);
        on("voice_nack", (c, d, data) -> {
            List<Map<String, Object>> segs = new ArrayList<>();
            VoiceStore.Frame last = null;
            for (VoiceStore.Frame f : voices.find(String.valueOf(data.get("channel")), (List<?>) data.get("seqs"))) {
                segs.add(f.segment());
                last = f;
            }
            if (last != null) c.sendEvent("voice_data", VoiceStore.stored(last.channel, last.speakerId, last.speakerName,
                    last.codec, "nack-" + storedIds.incrementAndGet(), segs));
        });
        onAck("offline_voice_send", this::onOfflineVoice);
        on("network_quality", (c, d, data) -> { if (d != null) qualityReports.add(d.id + ":" + data.get("lossRate")); });
        on("text_message_ack", (c, d, data) -> { if (d != null) deliveredTo(String.valueOf(data.get("msgId"))).add(d.id); });
    }

    /** Handler of one device event: the socket, its registered device (or null) and the JSON object sent. */
    public interface Handler {
        void handle(SocketIOClient client, Device device, Map<String, Object> data);
    }

    /** Handler of a device event that asks for an acknowledgement: returns the data acknowledged. */
    public interface AckHandler {
        Object handle(SocketIOClient client, Device device, Map<String, Object> data);
    }

    /** Adds a handler whose result answers the event's acknowledgement. */
    @SuppressWarnings("unchecked")
    public void onAck(String event, AckHandler handler) {
        server.addEventListener(event, Object.class, (client, data, ack) -> {
            String id = sessions.get(client.getSessionId());
            received.add(event + ":" + id);
            Map<String, Object> map = data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>();
            Object reply = handler.handle(client, id == null ? null : devices.get(id), map);
            if (ack.isAckRequested()) ack.sendAckData(reply);
        });
    }

    /** Adds a handler for a device event; the event table above lists the ones registered through this. */
    @SuppressWarnings("unchecked")
    public void on(String event, Handler handler) {
        server.addEventListener(event, Object.class, (client, data, ack) -> {
            String id = sessions.get(client.getSessionId());
            received.add(event + ":" + id);
            Map<String, Object> map = data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>();
            handler.handle(client, id == null ? null : devices.get(id), map);
            if (ack.isAckRequested()) ack.sendAckData(Map.of("ok", true));
        });
    }

    public PlatformServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    // ---- admin API (tests, start command) ----

    public Device addDevice(String id, String token, String name, String channel) {
        if (!channels.contains(channel)) channels.add(channel);
        Device d = new Device(id, token, name, channel);
        devices.put(id, d);
        return d;
    }

    public Device device(String id) {
        return devices.get(id);
    }

    public void addChannel(String name) {
        if (!channels.contains(name)) channels.add(name);
    }

    public List<String> channels() {
        return new ArrayList<>(channels);
    }

    /** Sends one device command; stun/revive also change what the platform answers to the device's register. */
    public void pushCommand(String deviceId, String commandId, String command, Map<String, Object> params) {
        Device d = devices.get(deviceId);
        if ("stun".equals(command)) d.disabled = true;
        if ("revive".equals(command)) d.disabled = false;
        Map<String, Object> cmd = new LinkedHashMap<>();
        cmd.put("id", commandId);
        cmd.put("command", command);
        cmd.put("params", params == null ? Map.of() : params);
        send(d, "device_command", Map.of("commands", List.of(cmd)));
    }

    /** Replaces the platform's channel list and pushes it to the device. */
    public void pushChannelList(String deviceId, List<String> names) {
        for (String n : names) addChannel(n);
        send(devices.get(deviceId), "channel_list", names);
    }

    /** Dynamic regroup: tells the device to move to the channel (it answers with regroup). */
    public void pushRegroup(String deviceId, String channel) {
        addChannel(channel);
        send(devices.get(deviceId), "dynamic_regroup", Map.of("channel", channel));
    }

    /** Offers the latest published release to the device (server-pushed update). */
    public void pushOtaConfig(String deviceId) {
        UpdateServer.Release r = updates.latest();
        send(devices.get(deviceId), "ota_config", Map.of("package", Map.of("url", r.apkPath(), "version", r.versionName)));
    }

    /** Sends a notice to every connected notice socket. */
    public void pushNotice(int id, String title, String body, String type, String url) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", id);
        n.put("title", title);
        n.put("body", body);
        n.put("type", type);
        n.put("url", url);
        n.put("ts", System.currentTimeMillis());
        notices.getBroadcastOperations().sendEvent("notice", n);
    }

    public int noticeSockets() {
        return notices.getAllClients().size();
    }

    /** Drops the device's connection from the server side. */
    public void dropConnection(String deviceId) {
        SocketIOClient c = devices.get(deviceId).client;
        if (c != null) c.disconnect();
    }

    /** A dispatcher's broadcast to the online devices of the given channels. */
    public void pushBroadcast(String message, int priority, List<String> toChannels) {
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("message", message);
        b.put("priority", priority);
        b.put("timestamp", iso.format(new java.util.Date()));
        b.put("channels", toChannels);
        for (Device d : devices.values()) if (d.online() && toChannels.contains(d.channel)) send(d, "broadcast", b);
    }

    /** Ids of the devices that acknowledged the text message. */
    public List<String> deliveredTo(String msgId) {
        return delivered.computeIfAbsent(msgId, k -> new CopyOnWriteArrayList<>());
    }

    public List<Map<String, Object>> acks(String deviceId) {
        return devices.get(deviceId).acks;
    }

    public List<String> members(String channel) {
        List<String> out = new ArrayList<>();
        for (Device d : devices.values()) if (d.online() && channel.equals(d.channel)) out.add(d.id);
        return out;
    }

    /** The dispatcher asks a device for its camera and microphone (STUN only); returns the session id. */
    public String requestMonitor(String deviceId) {
        String sessionId = "mon-" + sessionIds.incrementAndGet();
        send(devices.get(deviceId), "monitor_request",
                Map.of("sessionId", sessionId, "iceServers", List.of(Map.of("urls", "stun:stun.l.google.com:19302"))));
        return sessionId;
    }

    /** The dispatcher answers the device's offer (receiving every m-line it offered) and sends one candidate. */
    public void answerMonitor(String deviceId, String sessionId) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String line : monitorOffers.get(sessionId).split("\r\n")) {
            if (line.startsWith("m=") || line.startsWith("a=mid:")) sdp.append(line).append("\r\n");
            if (line.startsWith("m=")) sdp.append("a=recvonly\r\n");
        }
        Device d = devices.get(deviceId);
        send(d, "monitor_answer", Map.of("sessionId", sessionId, "sdp", sdp.toString()));
        String candidate = "{\"candidate\":\"candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}";
        send(d, "monitor_ice", Map.of("sessionId", sessionId, "candidate", candidate));
    }

    public void switchMonitorCamera(String deviceId, String sessionId) {
        send(devices.get(deviceId), "monitor_switch_camera", Map.of("sessionId", sessionId));
    }

    public void stopMonitor(String deviceId, String sessionId) {
        send(devices.get(deviceId), "monitor_stop", Map.of("sessionId", sessionId, "reason", "dispatcher"));
    }

    /** The relay will not deliver the channel's voice frame `seq` to the device (a frame lost on its link). */
    public void loseVoiceFrame(String deviceId, long seq) {
        voices.lose(deviceId, seq);
    }

    public void pushCodecDowngrade(String deviceId, int bitrate, double lossRate) {
        send(devices.get(deviceId), "codec_downgraded", Map.of("bitrate", bitrate, "reason", "loss", "lossRate", lossRate));
    }

    public void pushCodecUpgrade(String deviceId, int bitrate) {
        send(devices.get(deviceId), "codec_upgraded", Map.of("bitrate", bitrate));
    }

    public String floorHolder(String channel) {
        return floors.get(channel);
    }

    /** Voice frames relayed on the channel so far (its seq). */
    public long voiceFrames(String channel) {
        return voiceSeqs.getOrDefault(channel, 0L);
    }

    // ---- event handling ----

    private List<Map<String, Object>> onlineDevices() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Device d : devices.values()) if (d.online()) out.add(Map.of("deviceId", d.id, "name", d.name));
        return out;
    }

    private void onVideoCallRequest(SocketIOClient client, Device from, Map<String, Object> data) {
        Device to = devices.get(String.valueOf(data.get("to")));
        if (from == null || to == null || !to.online()) {
            client.sendEvent("video_call_failed", Map.of("reason", "offline"));
            return;
        }
        send(to, "video_call_incoming", Map.of("callerId", from.id, "callerName", from.name, "callId", data.get("callId"),
                "fromDispatch", false, "iceServers", List.of()));
    }

    /** Relays a call signal to `to`, naming the sender as `from`. */
    private void relay(String event, Device from, Map<String, Object> data) {
        if (from == null) return;
        Map<String, Object> out = new LinkedHashMap<>(data);
        out.remove("to");
        out.put("from", from.id);
        send(devices.get(String.valueOf(data.get("to"))), event, out);
    }

    private void onFullDuplexRequest(SocketIOClient client, Device from, Map<String, Object> data) {
        String sessionId = "fd-" + sessionIds.incrementAndGet();
        Device to = devices.get(String.valueOf(data.get("targetId")));
        if (from == null || to == null || !to.online()) {
            client.sendEvent("full_duplex_call_ended", Map.of("sessionId", sessionId, "reason", "offline"));
            return;
        }
        fullDuplexCalls.put(sessionId, new String[] {from.id, to.id});
        send(to, "full_duplex_call_incoming", Map.of("sessionId", sessionId, "callerId", from.id, "callerName", from.name));
    }

    private void send(Device d, String event, Object data) {
        SocketIOClient c = d == null ? null : d.client;
        if (c != null) c.sendEvent(event, data);
    }

    private void toChannel(Device from, String event, Object data) {
        for (Device d : devices.values())
            if (d != from && d.online() && from.channel.equals(d.channel)) send(d, event, data);
    }

    /** An SOS event from a registered device to every other online device, naming its sender. */
    private void toOthers(Device from, String event, Map<String, Object> data) {
        if (from == null) return;
        Map<String, Object> out = new LinkedHashMap<>(data);
        out.put("senderId", from.id);
        out.put("senderName", from.name);
        for (Device d : devices.values()) if (d != from && d.online()) send(d, event, out);
    }

    private Map<String, Object> presence(Device d) {
        return Map.of("deviceId", d.id, "name", d.name, "channel", d.channel);
    }

    private void onRegister(SocketIOClient client, Device ignored, Map<String, Object> data) {
        String id = String.valueOf(data.get("deviceId"));
        Device d = devices.get(id);
        String reason = d == null ? "unknown_device"
                : !d.token.equals(data.get("token")) ? "invalid_token"
                : d.disabled ? "device_disabled" : null;
        if (reason != null) {
            client.sendEvent("registration_failed", Map.of("reason", reason));
            return;
        }
        d.client = client;
        d.version = String.valueOf(data.get("version"));
        d.codec = String.valueOf(data.get("codec"));
        sessions.put(client.getSessionId(), id);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("deviceId", d.id);
        reply.put("name", d.name);
        reply.put("channel", d.channel);
        reply.put("channels", channels());
        client.sendEvent("registered", reply);
        client.sendEvent("channel_list", channels());
        toChannel(d, "device_online", presence(d));
        List<VoiceStore.Frame> missed = voices.missed(d.channel, d.id);
        if (missed.isEmpty()) return;
        client.sendEvent("late_join_start", Map.of("channel", d.channel, "count", missed.size()));
        for (VoiceStore.Frame f : missed) {
            f.heardBy.add(d.id);
            client.sendEvent("late_join_frame", Map.of("channel", f.channel, "speakerId", f.speakerId,
                    "speakerName", f.speakerName, "seq", f.seq, "codec", f.codec, "data", f.segment().get("data")));
        }
        client.sendEvent("late_join_end", Map.of("channel", d.channel, "count", missed.size()));
    }

    private Object onOfflineVoice(SocketIOClient client, Device from, Map<String, Object> data) {
        if (from == null || !(data.get("frames") instanceof List)) return Map.of("ok", false, "msgId", "");
        List<Map<String, Object>> segs = new ArrayList<>();
        for (Object o : (List<?>) data.get("frames")) {
            Map<?, ?> f = (Map<?, ?>) o;
            segs.add(Map.of("seq", f.get("seq"), "codec", f.get("codec"), "data", f.get("data")));
        }
        String msgId = "off-" + storedIds.incrementAndGet();
        toChannel(from, "voice_data", VoiceStore.stored(from.channel, from.id, from.name, from.codec, msgId, segs));
        return Map.of("ok", true, "msgId", msgId);
    }

    private void joinChannel(SocketIOClient client, Device d, String channel) {
        if (d == null || channel == null || !channels.contains(channel)) {
            client.sendEvent("apply_channel_result", Map.of("ok", false, "msg", "no such channel: " + channel));
            return;
        }
        toChannel(d, "device_offline", presence(d));
        d.channel = channel;
        toChannel(d, "device_online", presence(d));
        client.sendEvent("apply_channel_result", Map.of("ok", true, "msg", channel));
    }

    private synchronized Object onTextMessage(SocketIOClient client, Device from, Map<String, Object> data) {
        String toType = String.valueOf(data.get("toType"));
        String toId = String.valueOf(data.get("toId"));
        Device to = devices.get(toId);
        boolean channel = "channel".equals(toType);
        if (from == null || (channel ? !channels.contains(toId) : to == null)) return Map.of("ok", false, "msgId", "");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msgId", "m" + (messages.size() + 1));
        m.put("fromId", from.id);
        m.put("fromName", from.name);
        m.put("toType", toType);
        m.put("toId", toId);
        m.put("body", String.valueOf(data.get("body")));
        m.put("priority", 0);
        m.put("ts", System.currentTimeMillis());
        messages.add(m);
        if (channel) {
            for (Device d : devices.values()) if (d != from && d.online() && toId.equals(d.channel)) send(d, "text_message", m);
        } else {
            send(to, "text_message", m);
        }
        return Map.of("ok", true, "msgId", m.get("msgId"));
    }

    private void onDisconnect(SocketIOClient client) {
        String id = sessions.remove(client.getSessionId());
        Device d = id == null ? null : devices.get(id);
        if (d == null || d.client != client) return;
        d.client = null;
        releaseFloor(d);
        toChannel(d, "device_offline", presence(d));
    }

    private synchronized void requestFloor(Device d) {
        String holder = floors.putIfAbsent(d.channel, d.id);
        if (holder != null && !holder.equals(d.id)) {
            Device h = devices.get(holder);
            send(d, "ptt_denied", Map.of("channel", d.channel, "reason", "busy", "speakerId", h.id, "speakerName", h.name));
            return;
        }
        send(d, "ptt_granted", Map.of("channel", d.channel));
        toChannel(d, "ptt_taken", Map.of("channel", d.channel, "speakerId", d.id, "speakerName", d.name));
    }

    private synchronized void releaseFloor(Device d) {
        if (!floors.remove(d.channel, d.id)) return;
        send(d, "ptt_free", Map.of("channel", d.channel));
        toChannel(d, "ptt_free", Map.of("channel", d.channel));
    }

    private void relayVoice(Device d, Object data) {
        if (!d.id.equals(floors.get(d.channel)) || data == null) return;
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("channel", d.channel);
        frame.put("speakerId", d.id);
        frame.put("speakerName", d.name);
        frame.put("codec", d.codec);
        long seq = voiceSeqs.merge(d.channel, 1L, Long::sum);
        frame.put("seq", seq);
        frame.put("data", data);
        String peer = selectiveCalls.get(d.id);
        if (peer != null) {
            frame.put("isPrivate", true);
            send(devices.get(peer), "voice_data", frame);
            return;
        }
        VoiceStore.Frame kept = voices.keep(new VoiceStore.Frame(d.channel, seq, d.id, d.name, d.codec, String.valueOf(data)));
        for (Device o : devices.values())
            if (o != d && o.online() && d.channel.equals(o.channel)) {
                kept.heardBy.add(o.id);
                if (!voices.takeLost(o.id, seq)) send(o, "voice_data", frame);
            }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 3000);
        PlatformServer s = new PlatformServer(port);
        for (String spec : System.getProperty("stub.devices", "ANDROID-001:auto:Android Phone:general").split(",")) {
            String[] p = spec.split(":");
            s.addDevice(p[0], p[1], p.length > 2 ? p[2] : p[0], p.length > 3 ? p[3] : "general");
        }
        s.start();
        System.out.println("platform stand-in listening on http://127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
