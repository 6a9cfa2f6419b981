/*
 * Holds a speaking flag and a silent-frame count, alongside fixed hold and hangover settings.
 */
package app.audio;

public final class VadState {
    public boolean speaking;

    public final double HOLD_TIME_MS = 600.0;
    public final int HANGOVER_FRAMES = 8;
    public int silentFrames;
}
