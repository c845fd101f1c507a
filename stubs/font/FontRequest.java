/* Bare stand-in for a bundled plugin's internal type (the font loader's request); only the members that the shared dispatchers touch. */
package font;

public class FontRequest {
    public Object targetRef;
    public int fontWeight = -1;
    public int style;
}
