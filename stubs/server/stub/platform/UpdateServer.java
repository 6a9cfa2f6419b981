/*
 * STAND-IN for the platform's update host (DESIGN.md §4): not the real platform, not shipped with the app.
 * A small HTTP server on 127.0.0.1 (the JDK's HttpServer) that serves the releases an operator published to it:
 *
 *   GET /api/app/latest          {code:0, versionName, versionCode, apkUrl, force, notes} of the newest published
 *                                release (apkUrl relative: /api/app/apk/<versionCode>); {code:404, message} before any
 *   GET /api/app/apk/<code>      that release's APK bytes; "Range: bytes=N-" answers 206 with bytes N.. and
 *                                Content-Range, N at or past the end 416; an unknown code 404
 *
 * Admin call (tests, start command): publish(versionName, versionCode, apk, force, notes), as an operator's upload.
 * Every request is recorded in `requests` as "GET <path>" plus " Range=<value>" when sent.
 */
package stub.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer {
    /** One published release. */
    public static final class Release {
        public final String versionName;
        public final int versionCode;
        public final byte[] apk;
        public final boolean force;
        public final String notes;

        Release(String versionName, int versionCode, byte[] apk, boolean force, String notes) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.apk = apk;
            this.force = force;
            this.notes = notes;
        }

        public String apkPath() {
            return "/api/app/apk/" + versionCode;
        }
    }

    private final HttpServer http;
    private final ConcurrentSkipListMap<Integer, Release> releases = new ConcurrentSkipListMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public UpdateServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/app/latest", this::latest);
        http.createContext("/api/app/apk/", this::apk);
    }

    public UpdateServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Release publish(String versionName, int versionCode, byte[] apk, boolean force, String notes) {
        Release r = new Release(versionName, versionCode, apk, force, notes);
        releases.put(versionCode, r);
        return r;
    }

    private void record(HttpExchange ex) {
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (range == null ? "" : " Range=" + range));
    }

    private void latest(HttpExchange ex) throws IOException {
        record(ex);
        Release r = releases.isEmpty() ? null : releases.lastEntry().getValue();
        String json = r == null ? "{\"code\":404,\"message\":\"no release\"}"
                : "{\"code\":0,\"versionName\":\"" + r.versionName + "\",\"versionCode\":" + r.versionCode
                  + ",\"apkUrl\":\"" + r.apkPath() + "\",\"force\":" + r.force + ",\"notes\":\"" + r.notes + "\"}";
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void apk(HttpExchange ex) throws IOException {
        record(ex);
        Release r;
        try {
            r = releases.get(Integer.parseInt(ex.getRequestURI().getPath().substring("/api/app/apk/".length())));
        } catch (NumberFormatException e) {
            r = null;
        }
        if (r == null) {
            send(ex, 404, "no such release".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, r.apk);
            return;
        }
        int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        if (from >= r.apk.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + r.apk.length);
            send(ex, 416, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (r.apk.length - 1) + "/" + r.apk.length);
        send(ex, 206, Arrays.copyOfRange(r.apk, from, r.apk.length));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.http.port", 3001);
        UpdateServer s = new UpdateServer(port).start();
        System.out.println("update host stand-in listening on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }
}
