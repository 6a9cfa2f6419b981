/* STAND-IN for the org.webrtc media engine, which cannot run here: only the members the app calls. */
package org.webrtc;

/** The camera source of a video track; a capturer feeds it through its observer. */
public class VideoSource {
    private final boolean isScreencast;
    private volatile boolean disposed;
    private final CapturerObserver observer = new CapturerObserver() {
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    public void dispose() {
        disposed = true;
    }
}
