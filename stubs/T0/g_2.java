/* Stand-in for the Flutter embedding's event sink interface (EventChannel.EventSink). */
package T0;

public interface g_2 {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
}
