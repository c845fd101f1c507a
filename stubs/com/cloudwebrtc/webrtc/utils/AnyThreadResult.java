/* Bare stand-in for a bundled plugin's internal type (WebRTC's main-thread result); only the members that the shared dispatchers touch. */
package com.cloudwebrtc.webrtc.utils;

public class AnyThreadResult {
    public static void b(AnyThreadResult result, Object value) {
    }
}
