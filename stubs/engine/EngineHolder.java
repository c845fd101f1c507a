/* Stand-in for the Flutter engine: holds its messenger, and the native side whose font manager a
   bundled plugin prefetches (nothing to prefetch here). */
package engine;

import messaging.BinaryMessenger;

public final class EngineHolder {
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final Engine engine = new Engine();

    public static final class Engine {
        public final Jni flutterJni = new Jni();
    }

    public static final class Jni {
        public void prefetchDefaultFontManager() {
        }
    }
}
