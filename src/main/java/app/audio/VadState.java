/*
 * Holds a speaking flag and a silent-frame count, alongside fixed hold and hangover settings.
 */
package app.audio;

public final class VadState {
    public boolean speaking;
    // RMS level (16-bit scale) at or above which a chunk counts as speech; the tail-mute's level.
    public double threshold = 200.0;

    public final double HOLD_TIME_MS = 600.0;
    public final int HANGOVER_FRAMES = 8;
    public int silentFrames;
}
