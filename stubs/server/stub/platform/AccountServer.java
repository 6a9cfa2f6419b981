/*
 * STAND-IN for the platform's account and registration HTTP API: not the real platform, not shipped
 * with the app. PlatformServer serves it on its Socket.IO port (with the update host's endpoints); it keeps accounts,
 * pending applications and login sessions in memory, and the devices it creates are PlatformServer's devices.
 *
 *   POST /api/join/apply      {name, phone, phone_country, device_name, password, channel}
 *                             -> {code:0, msg, id, needs_code, devCode}: a pending application; with the code step
 *                                (codeStep, the default) the platform makes a 6-digit code (demo platform: sent back
 *                                as devCode); 400 {code, msg} without name/phone/password, 409 for a phone that has an
 *                                account
 *   POST /api/join/verify     {id, code?} -> {code:0, msg, device_id, token, server, device_name, channel}: the account
 *                                (phone, password, name) and its new device (online on the Socket.IO side with that id
 *                                and token); 404 unknown id, 400 {code, msg} wrong code
 *   POST /api/auth/login      {phone, password} -> {token, user:{name, role}}; 401 {msg} wrong phone or password
 *   GET  /api/auth/me/devices Authorization: Bearer <login token> -> {devices:[{device_id, token, server, device_name,
 *                                channel, online}]}; 401 {msg} without a valid login token
 * `server` is the URL the request came to (its Host header).
 *
 * Admin calls (tests, start command): addAccount(phone, password, name, deviceIds...), provisioningCode(deviceId,
 * server): the device-configuration JSON the platform shows as a QR code.
 */
package stub.platform;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AccountServer {
    /** One account: its login and the ids of its devices. */
    public static final class Account {
        public final String phone, password, name;
        public final List<String> deviceIds = new CopyOnWriteArrayList<>();

        Account(String phone, String password, String name) {
            this.phone = phone;
            this.password = password;
            this.name = name;
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private final PlatformServer platform;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Pending applications: id -> the apply request's fields (+ "verifyCode" with the code step). */
    private final Map<Integer, Map<String, Object>> applications = new ConcurrentHashMap<>();
    /** Login token -> phone. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Whether an application confirms a code before the device is made (the platform's setting). */
    public volatile boolean codeStep = true;
    /** Every request, as "METHOD path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    AccountServer(PlatformServer platform) {
        this.platform = platform;
    }

    static boolean serves(String path) {
        return path.startsWith("/api/join/") || path.startsWith("/api/auth/");
    }

    public Account addAccount(String phone, String password, String name, String... deviceIds) {
        Account a = new Account(phone, password, name);
        a.deviceIds.addAll(List.of(deviceIds));
        accounts.put(phone, a);
        return a;
    }

    public Account account(String phone) {
        return accounts.get(phone);
    }

    public String provisioningCode(String deviceId, String server) throws Exception {
        PlatformServer.Device d = platform.device(deviceId);
        return JSON.writeValueAsString(Map.of("server", server, "device_id", d.id, "token", d.token, "device_name", d.name));
    }

    /** Answers one request: method, path, Authorization header (or null), body text, Host header. */
    @SuppressWarnings("unchecked")
    UpdateServer.Answer answer(String method, String path, String authorization, String body, String host) {
        requests.add(method + " " + path);
        try {
            Map<String, Object> in = body == null || body.isBlank() ? Map.of() : JSON.readValue(body, Map.class);
            String server = "http://" + host;
            switch (method + " " + path) {
                case "POST /api/join/apply": {
                    String phone = str(in, "phone");
                    if (str(in, "name").isEmpty() || phone.isEmpty() || str(in, "password").isEmpty())
                        return json(400, Map.of("code", 400, "msg", "name, phone and password are required"));
                    if (accounts.containsKey(phone)) return json(409, Map.of("code", 409, "msg", "phone already registered"));
                    int id = nextId.getAndIncrement();
                    Map<String, Object> app = new LinkedHashMap<>(in);
                    String code = codeStep ? String.format("%06d", random.nextInt(1_000_000)) : "";
                    app.put("verifyCode", code);
                    applications.put(id, app);
                    return json(200, Map.of("code", 0, "msg", "ok", "id", id, "needs_code", codeStep, "devCode", code));
                }
                case "POST /api/join/verify": {
                    int id = in.get("id") instanceof Number ? ((Number) in.get("id")).intValue() : -1;
                    Map<String, Object> app = applications.get(id);
                    if (app == null) return json(404, Map.of("code", 404, "msg", "no such application"));
                    String code = (String) app.get("verifyCode");
                    if (!code.isEmpty() && !code.equals(str(in, "code")))
                        return json(400, Map.of("code", 400, "msg", "wrong verification code"));
                    applications.remove(id);
                    String name = str(app, "name");
                    String deviceName = str(app, "device_name").isEmpty() ? name : str(app, "device_name");
                    String channel = str(app, "channel").isEmpty() ? "general" : str(app, "channel");
                    PlatformServer.Device d = platform.addDevice("DEV-" + id, Long.toHexString(random.nextLong()), deviceName, channel);
                    addAccount(str(app, "phone"), str(app, "password"), name, d.id);
                    return json(200, Map.of("code", 0, "msg", "ok", "device_id", d.id, "token", d.token, "server", server,
                            "device_name", d.name, "channel", d.channel));
                }
                case "POST /api/auth/login": {
                    Account a = accounts.get(str(in, "phone"));
                    if (a == null || !a.password.equals(str(in, "password")))
                        return json(401, Map.of("msg", "wrong phone or password"));
                    String token = Long.toHexString(random.nextLong());
                    sessions.put(token, a.phone);
                    return json(200, Map.of("token", token, "user", Map.of("name", a.name, "role", "user")));
                }
                case "GET /api/auth/me/devices": {
                    String phone = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
                    if (phone == null) return json(401, Map.of("msg", "not logged in"));
                    List<Map<String, Object>> out = new ArrayList<>();
                    for (String id : accounts.get(phone).deviceIds) {
                        PlatformServer.Device d = platform.device(id);
                        out.add(Map.of("device_id", d.id, "token", d.token, "server", server, "device_name", d.name,
                                "channel", d.channel, "online", d.online()));
                    }
                    return json(200, Map.of("devices", out));
                }
                default:
                    return json(404, Map.of("msg", "not found"));
            }
        } catch (Exception e) {
            return json(400, Map.of("msg", "bad request: " + e.getMessage()));
        }
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString().trim();
    }

    private static UpdateServer.Answer json(int status, Object body) {
        try {
            return new UpdateServer.Answer(status, "application/json; charset=utf-8", null, JSON.writeValueAsBytes(body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
