/* Bare stand-in for a bundled plugin's internal type (the recorder's state); only the members that the shared dispatchers touch. */
package recorder;

public enum RecorderState {
    PAUSE("pause");

    public final String value;

    RecorderState(String value) {
        this.value = value;
    }
}
