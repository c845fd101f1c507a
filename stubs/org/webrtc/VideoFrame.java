/* Bare stand-in for a bundled plugin's internal type (WebRTC's video frame); only the members that the shared dispatchers touch. */
package org.webrtc;

public class VideoFrame {
    public interface I420Buffer {
    }
}
