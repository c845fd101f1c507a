/* Bare stand-in for a bundled plugin's internal type (the webview plugin's API context); only the members that the shared dispatchers touch. */
package webview;

import pigeon.ApiWrapper;

public class ApiContext {
    public ApiWrapper registrar;
}
