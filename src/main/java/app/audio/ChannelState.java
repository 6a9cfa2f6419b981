/*
 * Bundles the loss-concealment state: a 160-float sample block, volatile counts of received and
 * concealed frames, an active flag, a gain and the JitterBuffer it shares with the engine.
 */
package app.audio;

/**
 * Loss-concealment template and counters, with the shared jitter buffer.
 */
public final class ChannelState {
    public volatile int receivedFrames;
    public volatile int concealCount;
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
