/* Bare stand-in for a bundled plugin's internal type (a process lifecycle owner); only the members that the shared dispatchers touch. */
package androidx.lifecycle;

public class y_2 {
    public LifecycleRegistry k;
    public int f;
    public int g;
    public boolean h;
    public boolean i;
}
