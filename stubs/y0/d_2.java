/* Bare stand-in for a bundled plugin's internal type (the recorder's recording state); only the members that the shared dispatchers touch. */
package y0;

import java.util.concurrent.atomic.AtomicBoolean;

public class d_2 {
    public final AtomicBoolean c = new AtomicBoolean();
    public final AtomicBoolean d = new AtomicBoolean();
    public Object g;

    public boolean a() {
        return false;
    }

    public void b() {
    }
}
