/* Bare stand-in for a bundled plugin's internal type (WebRTC's audio switch manager); only the members that the shared dispatchers touch. */
package com.cloudwebrtc.webrtc.audio;

public class AudioSwitchManager {
    public static void a(AudioSwitchManager manager, Class<?> deviceType) {
    }
}
