/* Bare stand-in for a bundled plugin's internal type (WebRTC's main-thread event sink); only the members that the shared dispatchers touch. */
package com.cloudwebrtc.webrtc.utils;

public class AnyThreadSink {
    public static void a(AnyThreadSink sink, Object event) {
    }
}
