/*
 * Wraps two Android MediaCodec instances: one encodes 16-bit little-endian PCM to AMR-NB at 8 kHz
 * mono, the other decodes AMR-NB back to PCM, which decode then upsamples to twice the rate. The
 * constructor creates and starts both codecs. If any step throws, release tears both down and
 * ready stays false, so encode and decode then return null. Each call pushes one frame in and
 * waits once for one frame out, so output can lag input, and a null result does not mean the frame
 * was dropped by the codec. decode and flush share the instance lock, so a flush cannot run in the
 * middle of a decode.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

import kotlin.ranges.RangesKt;

/**
 * Codec AMR-NB (3GPP, 8kHz mono) to/from PCM.
 * Uses MediaCodec via a Surface-less API (no Context dependency).
 */
public final class AmrCodec {

    private static final String TAG = "AmrCodec";

    public static boolean amrModeEnabled = false;

    public static boolean debugEnabled = false;

    public MediaCodec encoder;
    public MediaCodec decoder;

    /** Ready = encoder+decoder are both active.  */
    public boolean ready;

    /**
     * Sized for one 20 ms frame: 160 16-bit samples at 8 kHz is 320 bytes.
     */
    public final byte[] pcmBuffer = new byte[320];
    public int pcmBufferPos = 0;

    public AmrCodec() {
        // Clamped below to 4750..12200, the span of AMR-NB bitrates; 4750 sits at the floor, so it
        // passes through unchanged.
        final int bitrate = 4750; // AMR-NB 4.75kbps
        try {
            // Each codec is stored as soon as it exists, so release() frees it even when its
            // configure or start throws.
            final MediaCodec enc = encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
            final MediaFormat encFmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
            encFmt.setInteger(MediaFormat.KEY_BIT_RATE, RangesKt.coerceIn(bitrate, 4750, 12200));
            encFmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 320);
            enc.configure(encFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            enc.start();
            encoder = enc;

            final MediaCodec dec = decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
            final MediaFormat decFmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, 8000, 1);
            decFmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 320);
            dec.configure(decFmt, null, null, 0);
            dec.start();
            decoder = dec;

            ready = true;
            Log.i(TAG, "AMR-NB codec ready (bitrate=" + bitrate + ")");
        } catch (Throwable t) {
            Log.e(TAG, "AMR init failed, will not use AMR mode", t);
            // release nulls both fields, so a half-built pair (encoder started, decoder failed) is
            // also stopped, and callers see ready false.
            release();
            ready = false;
        }
    }

    /**
     * Encode one PCM frame to AMR bytes.
     * Returns null if the codec isn't ready or encoding fails.
     */
    public final byte[] encode(byte[] pcmLittleEndian) {
        if (encoder == null) return null;
        try {
            // Timeouts are in microseconds, so each call waits up to 3 ms for an input buffer and
            // up to 3 ms for output; a busy codec yields null rather than blocking.
            final int inIdx = encoder.dequeueInputBuffer(3_000);
            if (inIdx < 0) return null;
            ByteBuffer buf = encoder.getInputBuffer(inIdx);
            if (buf == null) return null;
            buf.clear();
            buf.put(pcmLittleEndian);
            // The whole array must fit the input buffer, or put throws; that exception is caught
            // and logged below and the method returns null.
            encoder.queueInputBuffer(inIdx, 0, pcmLittleEndian.length, 0, 0);

            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Only one output dequeue is tried. A frame not ready yet, or a negative info code
            // such as a format change, is left for a later call.
            int outIdx = encoder.dequeueOutputBuffer(info, 3_000);
            if (outIdx >= 0) {
                ByteBuffer out = encoder.getOutputBuffer(outIdx);
                if (out == null) {
                    encoder.releaseOutputBuffer(outIdx, false);
                    return null;
                }
                // The data is copied out before the buffer is released, because the codec reuses
                // the buffer afterwards.
                byte[] result = new byte[info.size];
                out.get(result);
                encoder.releaseOutputBuffer(outIdx, false);
                // Codec-config output carries no audio frame.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return null;
                return result;
            }
        } catch (Throwable t) {
            Log.e(TAG, "encode error", t);
        }
        return null;
    }

    /**
     * Decode one AMR frame (array) to PCM little-endian bytes.
     */
    public final synchronized byte[] decode(byte[] amrFrame) {
        if (!ready || decoder == null) return null;
        try {
            final int inIdx = decoder.dequeueInputBuffer(3_000);
            if (inIdx < 0) return null;
            ByteBuffer buf = decoder.getInputBuffer(inIdx);
            if (buf == null) return null;
            buf.clear();
            buf.put(amrFrame);
            decoder.queueInputBuffer(inIdx, 0, amrFrame.length, 0, 0);

            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outIdx = decoder.dequeueOutputBuffer(info, 3_000);
            if (outIdx >= 0) {
                ByteBuffer out = decoder.getOutputBuffer(outIdx);
                if (out == null) {
                    decoder.releaseOutputBuffer(outIdx, false);
                    return null;
                }
                final byte[] pcm = new byte[info.size];
                out.get(pcm);
                decoder.releaseOutputBuffer(outIdx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return null;

                // Upsample 8kHz → 16kHz (2× linear interp)
                final int inF = pcm.length / 2;
                // Each input sample is written, followed by its average with the next sample, and
                // the last sample is repeated. Example: samples 100, 200 become 100, 150, 200,
                // 200, doubling the byte length.
                final byte[] up = new byte[inF * 2 * 2];
                for (int i = 0; i < inF; ++i) {
                    final short s = readShort(i * 2, pcm);
                    final short next = (i + 1 < inF) ? readShort((i + 1) * 2, pcm) : s;
                    writeShort(up, (i * 2) * 2, s);
                    // The sum is computed as an int, so it cannot overflow before halving; the
                    // division truncates toward zero, e.g. -3 and 0 give -1.
                    writeShort(up, (i * 2 + 1) * 2, (short) ((s + next) / 2));
                }
                return up;
            }
        } catch (Throwable t) {
            Log.e(TAG, "decode error", t);
        }
        return null;
    }

    /**
     * Exceptions from stop or release are swallowed, and the fields are cleared regardless, so
     * later encode and decode calls return null.
     */
    public final void release() {
        try {
            if (encoder != null) {
                encoder.stop();
            }
            if (encoder != null) {
                encoder.release();
            }
        } catch (Throwable ignored) {}
        try {
            if (decoder != null) {
                decoder.stop();
            }
            if (decoder != null) {
                decoder.release();
            }
        } catch (Throwable ignored) {}
        encoder = null;
        decoder = null;
        ready = false;
    }

    // Flushes both codecs and empties the PCM buffer
    public final synchronized void flush() {
        pcmBufferPos = 0;
        try {
            if (encoder != null) {
                encoder.flush();
            }
        } catch (Throwable ignored) {}
        try {
            if (decoder != null) {
                decoder.flush();
            }
        } catch (Throwable ignored) {}
    }

    public static short readShort(int off, byte[] buf) {
        // Little-endian: the low byte is masked to 0..255, and the high byte is sign-extended by
        // the shift, so the result is signed. Example: 0x34, 0x12 gives 0x1234; 0x00, 0xFF gives
        // -256.
        return (short) ((buf[off] & 0xFF) | (buf[off + 1] << 8));
    }

    public static void writeShort(byte[] buf, int off, short v) {
        // Inverse of readShort: low byte first, then high byte.
        buf[off]     = (byte) (v & 0xFF);
        buf[off + 1] = (byte) ((v >> 8) & 0xFF);
    }
}
