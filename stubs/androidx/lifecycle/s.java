/* Bare stand-in for a bundled plugin's internal type (a lifecycle registry); only the members that the shared dispatchers touch. */
package androidx.lifecycle;

public class s {
    public void e(j_2 event) {
    }
}
