/* Bare stand-in for a bundled plugin's internal type (the webview plugin's JavaScript channel); only the members that the shared dispatchers touch. */
package webview;

public class JavaScriptChannelHandle {
    public ApiContext api;
}
