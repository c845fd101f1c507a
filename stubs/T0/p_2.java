/* Stand-in for the Flutter embedding's method call handler (MethodChannel.MethodCallHandler). */
package T0;

import plugin.MethodResult;

public interface p_2 {
    void onMethodCall(o_2 call, MethodResult result);
}
