/* STAND-IN for the org.webrtc media engine, which cannot run here: only the members the app calls. */
package org.webrtc;

/** Type only: the app logs data channels and opens none. */
public class DataChannel {
}
