/* Bare stand-in for a bundled plugin's internal type (the webview plugin's pigeon registrar); only the members that the shared dispatchers touch. */
package pigeon;

import messaging.MessageCodec;

public class ApiWrapper {
    public Object instanceManager;
    public Object binaryMessenger;
    public MessageCodec codec;

    public MessageCodec getCodec() {
        return codec;
    }
}
