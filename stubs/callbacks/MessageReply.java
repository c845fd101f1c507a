/* Bare stand-in for a bundled plugin's internal type (a pigeon message reply); only the members that the shared dispatchers touch. */
package callbacks;

public class MessageReply {
    public final int kind;
    public final Object target;

    public MessageReply(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
