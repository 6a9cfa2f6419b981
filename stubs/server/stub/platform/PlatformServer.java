/*
 * STAND-IN for the dispatch platform (DESIGN.md §4): not the real platform, not shipped with the app.
 * A small in-memory Socket.IO server on 127.0.0.1 (netty-socketio) that the app's DeviceClient talks to in tests and
 * in the start command. It keeps registered devices (id + token), channels, members and online state, answers from
 * what the requests did, and relays between connected devices. Later issues add their events here.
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
 *   (disconnect)                                                         device_offline {deviceId, name, channel} to others
 *   sos_alert                 {lat?, lng?, battery?, message?, timestamp} sos_alert {senderId, senderName, + the same} to
 *                                                                          every other online device
 *   sos_location_update       {lat, lng, battery?}                       sos_location_update {senderId, + the same} to them
 *   sos_cancel                {reason}                                   sos_cancelled {senderId, reason} to them
 *
 *   server -> device (admin calls below)
 *   device_command            {commands:[{id, command: stun|revive|kill|<config>, params}]}   pushCommand
 *                             stun marks the device disabled (its register then fails with device_disabled), revive clears it
 *   channel_list              [names]                                    pushChannelList
 *   dynamic_regroup           {channel}                                  pushRegroup (the device answers with regroup)
 *   (server disconnect)                                                  dropConnection
 *
 * Run: java stub.platform.PlatformServer [port]   (or -Dstub.port=PORT; default 3000). Devices come from
 * -Dstub.devices=id:token:name[:channel],...  (default ANDROID-001:auto:Android Phone:general).
 */
package stub.platform;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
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
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final List<String> channels = new CopyOnWriteArrayList<>();
    /** Socket session id -> device id, for the sockets that registered. */
    private final Map<java.util.UUID, String> sessions = new ConcurrentHashMap<>();
    /** Every event received, in order, as "event:deviceId" (for tests and logs). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public PlatformServer(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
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
    }

    /** Handler of one device event: the socket, its registered device (or null) and the JSON object sent. */
    public interface Handler {
        void handle(SocketIOClient client, Device device, Map<String, Object> data);
    }

    /** Adds a handler for a device event; later issues register their events through this. */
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

    /** Drops the device's connection from the server side. */
    public void dropConnection(String deviceId) {
        SocketIOClient c = devices.get(deviceId).client;
        if (c != null) c.disconnect();
    }

    public List<Map<String, Object>> acks(String deviceId) {
        return devices.get(deviceId).acks;
    }

    public List<String> members(String channel) {
        List<String> out = new ArrayList<>();
        for (Device d : devices.values()) if (d.online() && channel.equals(d.channel)) out.add(d.id);
        return out;
    }

    // ---- event handling ----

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

    private void onDisconnect(SocketIOClient client) {
        String id = sessions.remove(client.getSessionId());
        Device d = id == null ? null : devices.get(id);
        if (d == null || d.client != client) return;
        d.client = null;
        toChannel(d, "device_offline", presence(d));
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
