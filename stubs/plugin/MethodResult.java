/* Stand-in for the Flutter embedding's method call reply interface (MethodChannel.Result). */
package plugin;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
