/* STAND-IN for the org.webrtc media engine, which cannot run here: only the members the app calls. */
package org.webrtc;

public class MediaConstraints {
}
