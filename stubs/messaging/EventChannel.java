/* Stand-in for the Flutter embedding's event channel: registers a stream handler under its name. */
package messaging;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(T0.i_2 handler) {
        messenger.setMessageHandler(name, handler);
    }
}
