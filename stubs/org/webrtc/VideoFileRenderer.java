/* Bare stand-in for a bundled plugin's internal type (WebRTC's video file renderer); only the members that the shared dispatchers touch. */
package org.webrtc;

public class VideoFileRenderer {
    public static void d(VideoFileRenderer renderer, VideoFrame.I420Buffer buffer, VideoFrame frame) {
    }
}
