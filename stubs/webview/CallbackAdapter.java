/* Bare stand-in for a bundled plugin's internal type (the webview plugin's reply adapter); only the members that the shared dispatchers touch. */
package webview;

public class CallbackAdapter {
    public final int kind;
    public final Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
