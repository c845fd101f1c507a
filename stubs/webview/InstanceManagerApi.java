/* Bare stand-in for a bundled plugin's internal type (the webview plugin's instance manager API); only the members that the shared dispatchers touch. */
package webview;

import messaging.BinaryMessenger;

public class InstanceManagerApi {
    public static final CodecHolder codecHolder = new CodecHolder();
    public BinaryMessenger binaryMessenger;

    public static class CodecHolder {
        public Object getCodec() {
            return null;
        }
    }
}
