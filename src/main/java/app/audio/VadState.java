/*
 * Holds a speaking flag and the hangover frames left, alongside fixed hold and hangover settings.
 */
package app.audio;

public final class VadState {
    public boolean speaking;
    // RMS level (16-bit scale) at or above which a chunk counts as speech; the tail-mute's level.
    public double threshold = 200.0;

    public final double HOLD_TIME_MS = 600.0;
    public final int hangoverFrames = 8;
    public int hangoverLeft;
}
