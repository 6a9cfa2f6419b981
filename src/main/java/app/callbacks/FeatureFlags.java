package app.callbacks;

/** App-wide switches. */
public final class FeatureFlags {
    /** Oboe is tried first for capture; without its native library the engine falls back to AudioRecord/AudioTrack. */
    public static final Boolean OBOE_ENABLED = Boolean.TRUE;

    private FeatureFlags() {
    }
}
