/* Bare stand-in for a bundled plugin's internal type (a pigeon reply handler); only the members that the shared dispatchers touch. */
package support;

public class ReplyHandler {
    public final int kind;
    public final Object target;

    public ReplyHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
