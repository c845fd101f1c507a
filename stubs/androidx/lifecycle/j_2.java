/* Bare stand-in for a bundled plugin's internal type (a lifecycle event); only the members that the shared dispatchers touch. */
package androidx.lifecycle;

public enum j_2 {
    ON_PAUSE,
    ON_STOP
}
