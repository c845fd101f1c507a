/* Bare stand-in for a bundled plugin's internal type (WebRTC's frame capturer); only the members that the shared dispatchers touch. */
package com.cloudwebrtc.webrtc.record;

public class FrameCapturer {
    public static void a(FrameCapturer capturer) {
    }
}
