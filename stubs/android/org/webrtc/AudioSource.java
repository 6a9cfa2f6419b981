/* STAND-IN for the org.webrtc media engine, which cannot run here: only the members the app calls. */
package org.webrtc;

/** The microphone source of an audio track. */
public class AudioSource {
    private volatile boolean disposed;

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
