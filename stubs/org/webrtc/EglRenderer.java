/* Bare stand-in for a bundled plugin's internal type (WebRTC's EGL renderer); only the members that the shared dispatchers touch. */
package org.webrtc;

import java.util.concurrent.CountDownLatch;

public class EglRenderer {
    public static void f(EglRenderer renderer, CountDownLatch latch, FrameListener listener) {
    }

    public static void b(EglRenderer renderer, CountDownLatch latch, RenderListener listener) {
    }

    public interface FrameListener {
    }

    public interface RenderListener {
    }
}
