/*
 * STAND-IN for the platform's update host: not the real platform, not shipped with the app.
 * The HTTP endpoints that serve the releases an operator published: on their own port (the JDK's HttpServer on
 * 127.0.0.1) or through a host Socket.IO server's port (nettyHandler, as PlatformServer does).
 *
 *   GET /api/app/latest          {code:0, versionName, versionCode, apkUrl, force, notes} of the newest published
 *                                release (apkUrl relative: /api/app/apk/<versionCode>); {code:404, message} before any
 *   GET /api/app/apk/<code>      that release's APK bytes; "Range: bytes=N-" answers 206 with bytes N.. and
 *                                Content-Range, N at or past the end 416; an unknown code (or path) 404
 *
 * Admin call (tests, start command): publish(versionName, versionCode, apk, force, notes), as an operator's upload.
 * Every request is recorded in `requests` as "GET <path>" plus " Range=<value>" when sent.
 */
package stub.platform;

import com.sun.net.httpserver.HttpServer;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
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

    /** One answer: status, headers and body. */
    public static final class Answer {
        public final int status;
        public final String contentType;
        public final String contentRange;
        public final byte[] body;

        Answer(int status, String contentType, String contentRange, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.contentRange = contentRange;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final ConcurrentSkipListMap<Integer, Release> releases = new ConcurrentSkipListMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Endpoints only, served by a host server (PlatformServer serves them on its own port). */
    public UpdateServer() {
        http = null;
    }

    /** Endpoints on their own port (0: any free one). */
    public UpdateServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            Answer a = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Range"));
            ex.getResponseHeaders().set("Content-Type", a.contentType);
            if (a.contentRange != null) ex.getResponseHeaders().set("Content-Range", a.contentRange);
            ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(a.body);
            }
        });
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

    /** The newest published release, or null. */
    public Release latest() {
        return releases.isEmpty() ? null : releases.lastEntry().getValue();
    }

    /** Answers one request (method, path, Range header or null) and records it. */
    public Answer answer(String method, String path, String range) {
        requests.add(method + " " + path + (range == null ? "" : " Range=" + range));
        if (path.equals("/api/app/latest")) {
            Release r = latest();
            String json = r == null ? "{\"code\":404,\"message\":\"no release\"}"
                    : "{\"code\":0,\"versionName\":\"" + r.versionName + "\",\"versionCode\":" + r.versionCode
                      + ",\"apkUrl\":\"" + r.apkPath() + "\",\"force\":" + r.force + ",\"notes\":\"" + r.notes + "\"}";
            return new Answer(200, "application/json; charset=utf-8", null, json.getBytes(StandardCharsets.UTF_8));
        }
        Release r = null;
        if (path.startsWith("/api/app/apk/")) {
            try {
                r = releases.get(Integer.parseInt(path.substring("/api/app/apk/".length())));
            } catch (NumberFormatException e) {
                r = null;
            }
        }
        if (r == null) return new Answer(404, "text/plain", null, "not found".getBytes(StandardCharsets.UTF_8));
        String apk = "application/vnd.android.package-archive";
        if (range == null || !range.startsWith("bytes=")) return new Answer(200, apk, null, r.apk);
        int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        if (from >= r.apk.length) return new Answer(416, apk, "bytes */" + r.apk.length, new byte[0]);
        return new Answer(206, apk, "bytes " + from + "-" + (r.apk.length - 1) + "/" + r.apk.length,
                Arrays.copyOfRange(r.apk, from, r.apk.length));
    }

    /**
     * A netty handler that answers the HTTP requests a Socket.IO server passes on (its non-/socket.io paths); the
     * account API's paths go to `accounts`.
     */
    public ChannelHandler nettyHandler(AccountServer accounts) {
        return new SimpleChannelInboundHandler<FullHttpRequest>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
                String path = new QueryStringDecoder(req.uri()).path();
                Answer a = AccountServer.serves(path)
                        ? accounts.answer(req.method().name(), path, req.headers().get("Authorization"),
                                req.content().toString(StandardCharsets.UTF_8), req.headers().get("Host"))
                        : answer(req.method().name(), path, req.headers().get("Range"));
                FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(a.status),
                        Unpooled.wrappedBuffer(a.body));
                res.headers().set("Content-Type", a.contentType);
                res.headers().set("Content-Length", a.body.length);
                if (a.contentRange != null) res.headers().set("Content-Range", a.contentRange);
                ctx.channel().writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
            }
        };
    }
}
