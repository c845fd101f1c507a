/* Bare stand-in for a bundled plugin's internal type (the recorder's focus mode); only the members that the shared dispatchers touch. */
package t0;

public enum b {
    PAUSE_RESUME
}
