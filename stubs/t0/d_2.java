/* Bare stand-in for a bundled plugin's internal type (the recorder's configuration); only the members that the shared dispatchers touch. */
package t0;

public class d_2 {
    public b q;
}
