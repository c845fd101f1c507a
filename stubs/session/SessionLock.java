/* Stand-in for the Flutter embedding's method channel: sets its handler on the messenger and sends
   method calls toward Dart. */
package session;

import messaging.BinaryMessenger;
import plugin.MethodResult;

public final class SessionLock {
    private final BinaryMessenger messenger;
    private final String name;

    public SessionLock(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(T0.p_2 handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Dart is not in this repo, so nothing answers reply; the call is kept in the messenger. */
    public void send(String method, Object arguments, MethodResult reply) {
        messenger.send(name, method, arguments);
    }
}
