/* Stand-in for the event sink that the Flutter engine hands to a stream handler: it keeps what
   would go to the Dart listener, in order. */
package T0;

import java.util.ArrayList;
import java.util.List;

public class h_2 implements g_2 {
    public final List<Object> events = new ArrayList<>();
    public boolean ended;

    @Override
    public void success(Object event) {
        events.add(event);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        events.add(new Object[]{errorCode, errorMessage, errorDetails});
    }

    @Override
    public void endOfStream() {
        ended = true;
    }
}
