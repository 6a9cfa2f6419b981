/*
 * Scales 16-bit PCM blocks toward a target RMS level, then soft-clips samples past full scale. The
 * gain is smoothed across calls: it is stored in the instance, so each call moves it only partway
 * toward the current block's ideal gain.
 */
package app.audio;

import kotlin.ranges.RangesKt;

public final class Limiter {
    public final double TARGET_LEVEL;
    public final double MAX_GAIN;
    public final double MIN_GAIN;
    public final double ATTACK_RATE;
    public final double RELEASE_RATE;

    public volatile double gain = 1.0;

    // Each set bit of defaults selects the default value of one setting.
    public Limiter(double targetLevel, int defaults) {
        // For bits 2 through 16, a clear bit gives 0.0 rather than a caller value. defaults 0x1F
        // yields target 2600, gain bounds 0.5..6, attack 0.3 and release 0.05.
        TARGET_LEVEL = (defaults & 1) != 0 ? 2600.0 : targetLevel;
        MAX_GAIN = (defaults & 2) != 0 ? 6.0 : 0.0;
        MIN_GAIN = (defaults & 4) != 0 ? 0.5 : 0.0;
        ATTACK_RATE = (defaults & 8) != 0 ? 0.3 : 0.0;
        RELEASE_RATE = (defaults & 0x10) != 0 ? 0.05 : 0.0;
    }

    public final short[] limit(short[] pcm) {
        if (pcm.length == 0) return pcm;

        double meanSquared = 0.0;
        for (final short sample : pcm) {
            meanSquared += sample * sample;
        }
        final double rms = Math.sqrt(meanSquared / pcm.length);

        // Near-silent blocks are returned as the same array, and the gain is left untouched.
        if (rms < 1.0) return pcm;

        final double desired = TARGET_LEVEL / rms;
        final double target = RangesKt.coerceIn(desired, MIN_GAIN, MAX_GAIN);
        final double rate = (target > gain) ? ATTACK_RATE : RELEASE_RATE;
        // Example with all defaults: an rms of 1300 asks for 2.0, which is above a gain of 1.0, so
        // the attack rate gives 1.0 + 1.0 * 0.3 = 1.3.
        gain += (target - gain) * rate;
        final double effectiveGain = gain;

        final short[] out = new short[pcm.length];
        for (int i = 0; i < pcm.length; ++i) {
            final double x = (pcm[i] * effectiveGain) / Short.MAX_VALUE;
            final double y;
            // The excess d beyond ±1 becomes d/(1+2d), keeping y under 1.5; x = 2.0 maps to 1.333.
            // The final clamp then bounds the result to the short range.
            if (x > 1.0) {
                final double d = x - 1.0;
                y = 1.0 + d / (1.0 + 2.0 * d);
            } else if (x < -1.0) {
                final double d = -x - 1.0;
                y = -1.0 - d / (1.0 + 2.0 * d);
            } else {
                y = x;
            }
            final double scaled = y * Short.MAX_VALUE;
            out[i] = (scaled > Short.MAX_VALUE) ? Short.MAX_VALUE
                    : (scaled < Short.MIN_VALUE) ? Short.MIN_VALUE
                    : (short) scaled;
        }
        return out;
    }
}
