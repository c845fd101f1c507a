/* Bare stand-in for a bundled plugin's internal type (the audio player plugin's focus handler); only the members that the shared dispatchers touch. */
package a2;

public class a_2 {
    public void B(int focusChange) {
    }
}
