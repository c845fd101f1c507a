/* Bare stand-in for a bundled plugin's internal type (the webview plugin's remove-reference message); only the members that the shared dispatchers touch. */
package webview;

public class RemoveReferenceMessage {
    public final Long identifier;

    public RemoveReferenceMessage(Long identifier) {
        this.identifier = identifier;
    }
}
