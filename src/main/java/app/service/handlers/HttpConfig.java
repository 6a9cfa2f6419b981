package app.service.handlers;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared HTTP client and JSON media type, built once when the class loads. Both builder settings
 * use 15 seconds.
 */
public abstract class HttpConfig {
    public static final p5.y_2 httpClient;
    public static final p5.w_2 jsonMediaType;

    static {
        p5.x_2 builder = new p5.x_2();
        Intrinsics.checkNotNullParameter(TimeUnit.SECONDS, "unit");
        builder.x = q5.b_2.b(15L, TimeUnit.SECONDS);
        builder.a(15L, TimeUnit.SECONDS);
        httpClient = new p5.y_2(builder);
        Pattern pattern = p5.w_2.c;
        // JSON media type with an explicit UTF-8 charset.
        jsonMediaType = v1.i_2.k("application/json; charset=utf-8");
    }
}
