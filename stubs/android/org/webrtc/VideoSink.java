/* STAND-IN for the org.webrtc media engine, which cannot run here: only the members the app calls. */
package org.webrtc;

/** Anything that shows video frames; a track holds its sinks. */
public interface VideoSink {
}
