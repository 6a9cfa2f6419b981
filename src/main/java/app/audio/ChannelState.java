/*
 * Bundles one channel's state: a 160-float sample block, volatile read/write indices, an active
 * flag, a gain and its own JitterBuffer.
 */
package app.audio;

/**
 * Per-channel sample buffer and jitter buffer state.
 */
public final class ChannelState {
    public volatile int writeIndex;
    public volatile int readIndex;
    public volatile boolean active;

    public final float[] samples;

    public float gain;
    public final JitterBuffer jitterBuffer;

    public ChannelState(JitterBuffer jb) {
        this.jitterBuffer = jb;
        this.samples = new float[160];
        this.active = true;
    }
}
