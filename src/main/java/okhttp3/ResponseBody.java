/*
 * Reads a whole response body as text. The object must be a ResponseBodyImpl, because both methods
 * cast to it. The charset comes from the body's content type when one is known, and otherwise
 * UTF-8 is used. The source is always closed afterward with closeFinally, together with the failure if
 * there was one.
 */
package okhttp3;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

import okhttp3.internal.Util;

import okio.BufferedSource;

public abstract class ResponseBody implements Closeable {
    public final String string() throws IOException {
        BufferedSource source = ((ResponseBodyImpl) this).source;
        String result;
        try {
            ResponseBodyImpl body = (ResponseBodyImpl) this;
            int kind = body.kind;
            Object contentTypeValue = body.contentType;
            MediaType contentType;
            // Kind 0 stores a ready MediaType; every other kind stores the header text handled
            // below.
            switch (kind) {
                case 0:
                    contentType = (MediaType) contentTypeValue;
                    break;
                default: {
                    // the content type is kept as header text here; text that does not parse counts as absent
                    String contentTypeString = (String) contentTypeValue;
                    if (contentTypeString != null) {
                        try {
                            contentType = MediaType.get(contentTypeString);
                            break;
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    contentType = null;
                    break;
                }
            }
            Charset charset;
            // Falls back to UTF-8 both when there is no content type and when the content type
            // yields no charset.
            if (contentType == null || (charset = contentType.charset(Charsets.UTF_8)) == null) {
                charset = Charsets.UTF_8;
            }
            result = source.readString(Util.readBomAsCharset(source, charset));
        } catch (Throwable th) {
            // The original throwable is passed to closeFinally along with the source and then rethrown
            // unchanged.
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(source, th);
            }
        }
        CloseableKt.closeFinally(source, null);
        return result;
    }

    @Override
    public final void close() {
        // Closing goes through Util.closeQuietly on the same source that string() reads.
        Util.closeQuietly(((ResponseBodyImpl) this).source);
    }
}
