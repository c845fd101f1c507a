/* Bare stand-in for a bundled plugin's internal type (the webview plugin's WebViewClient); only the members that the shared dispatchers touch. */
package webview;

public class WebViewClientHandle {
    public ApiContext api;
}
