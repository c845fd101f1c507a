/* Stand-in for the Flutter embedding's method call: field a is the method name, a(key) reads an argument. */
package T0;

import java.util.Map;

public final class o_2 {
    public final String a;
    public final Object arguments;

    public o_2(String method, Object arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    public Object a(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
