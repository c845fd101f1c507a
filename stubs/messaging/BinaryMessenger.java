/* Stand-in for the Flutter engine's binary messenger, in process: channel name -> handler. The Dart
   side is not in this repo, so Dart's part is played through invokeMethod, listen and sentToDart. */
package messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();
    /** What the app sent toward Dart: channel name, method or message, arguments. */
    public final List<Object[]> sentToDart = new ArrayList<>();

    public void setMessageHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, Object message, Object arguments) {
        sentToDart.add(new Object[]{channel, message, arguments});
    }

    /** Dart calls a method on a method channel; the reply holds the app's answer once it comes. */
    public S0.n_2 invokeMethod(String channel, String method, Object arguments) {
        S0.n_2 reply = new S0.n_2();
        Object handler = handlers.get(channel);
        if (handler instanceof T0.p_2) {
            ((T0.p_2) handler).onMethodCall(new T0.o_2(method, arguments), reply);
        } else {
            reply.notImplemented();
        }
        return reply;
    }

    /** Dart listens on an event channel; the sink collects the events the app sends. */
    public T0.h_2 listen(String channel, Object arguments) {
        T0.h_2 sink = new T0.h_2();
        ((T0.i_2) handlers.get(channel)).onListen(arguments, sink);
        return sink;
    }

    public void cancel(String channel, Object arguments) {
        ((T0.i_2) handlers.get(channel)).onCancel(arguments);
    }
}
