/* STAND-IN for the org.webrtc media engine, which cannot run here: only the members the app calls. */
package org.webrtc;

/** Where a capturer delivers its frames (the video source). */
public interface CapturerObserver {
}
