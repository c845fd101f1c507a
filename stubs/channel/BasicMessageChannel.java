/* Bare stand-in for a bundled plugin's internal type (Flutter's basic message channel); only the members that the shared dispatchers touch. */
package channel;

import messaging.BinaryMessenger;
import messaging.MessageCodec;

public class BasicMessageChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(Object message, Object reply) {
        messenger.send(name, message, null);
    }
}
