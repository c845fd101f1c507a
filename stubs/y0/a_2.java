/* Bare stand-in for a bundled plugin's internal type (the recorder's controller); only the members that the shared dispatchers touch. */
package y0;

public class a_2 {
    public d_2 d;
    public t0.d_2 f;
}
