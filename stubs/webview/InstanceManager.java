/* Bare stand-in for a bundled plugin's internal type (the webview plugin's instance manager); only the members that the shared dispatchers touch. */
package webview;

import android.os.Handler;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Map;

public class InstanceManager {
    public boolean released;
    public final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
    public final Map<Object, Long> instanceIds = new HashMap<>();
    public final Map<Long, Object> weakInstances = new HashMap<>();
    public final Map<Long, Object> strongInstances = new HashMap<>();
    public Host host;
    public Handler handler;
    public Runnable cleanupRunnable;
    public long cleanupInterval;

    public boolean containsInstance(Object instance) {
        return instanceIds.containsKey(instance);
    }

    public static class Host {
        public Object api;
    }
}
