/*
 * Reads a whole response body as text. The object must be a ResponseBodyImpl, because both methods
 * cast to it. The charset comes from the body's content type when one is known, and otherwise
 * a_2.a is used. The source is always handed to h2.b_2.i afterward, together with the failure if
 * there was one.
 */
package okhttp3;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

import c6.k_2;

import q5.b_2;

import x4.a_2;

public abstract class ResponseBody implements Closeable {
    public final String string() throws IOException {
        k_2 source = ((ResponseBodyImpl) this).source;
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
                            contentType = v1.i_2.j(contentTypeString);
                            break;
                        } catch (IllegalArgumentException e) {
                        }
                    }
                    contentType = null;
                    break;
                }
            }
            Charset charset;
            // Falls back to a_2.a both when there is no content type and when the content type
            // yields no charset.
            if (contentType == null || (charset = contentType.charset(a_2.a)) == null) {
                charset = a_2.a;
            }
            result = source.G(b_2.t(source, charset));
        } catch (Throwable th) {
            // The original throwable is passed to h2.b_2.i along with the source and then rethrown
            // unchanged.
            try {
                throw th;
            } finally {
                h2.b_2.i(source, th);
            }
        }
        h2.b_2.i(source, null);
        return result;
    }

    @Override
    public final void close() {
        // Closing goes through q5.b_2.d on the same source that string() reads.
        b_2.d(((ResponseBodyImpl) this).source);
    }
}
