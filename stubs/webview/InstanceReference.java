/* Bare stand-in for a bundled plugin's internal type (the webview plugin's weak instance reference); only the members that the shared dispatchers touch. */
package webview;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class InstanceReference extends WeakReference<Object> {
    public InstanceReference(Object instance, ReferenceQueue<Object> queue) {
        super(instance, queue);
    }
}
