/*
 * Function object whose behaviour is chosen by type. Type 0 formats a Byte as two hex digits.
 * Types 1 through 4 take a kotlin Result, read a static field and return null. Any other type
 * returns the argument when it is an x1.p_2 element and returns null otherwise.
 */
package app.bridge;

import b1.ReplyCodes;
import b1.ReplyFlags;
import b1.WebViewHandle;

import com.tallarel.x0413.MainActivity;

import java.util.Arrays;

public final class ResultMapper implements kotlin.jvm.functions.Function1 {
    public final int type;

    public ResultMapper(int i) {
        this.type = i;
    }

    @Override
    public final Object invoke(Object arg) {
        int i = this.type;
        x1.p_2 deferred = null;
        switch (i) {
            case 0:
                // The argument must be a Byte here, or the cast throws.
                byte b = ((Byte) arg).byteValue();
                int i3 = MainActivity.DEFAULT_VALUE;
                // Unsigned byte value as two lowercase hex digits.
                String format = String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 255)}, 1));
                return format;
            case 1:
                kotlin.Result event = (kotlin.Result) arg;
                return null;
            case 2:
                kotlin.Result event2 = (kotlin.Result) arg;
                int i4 = ReplyCodes.code;
                return null;
            case 3:
                kotlin.Result event3 = (kotlin.Result) arg;
                int i5 = WebViewHandle.version;
                return null;
            case 4:
                kotlin.Result event4 = (kotlin.Result) arg;
                int i6 = ReplyFlags.flags;
                return null;
            default:
                kotlin.coroutines.CoroutineContext.Element value = (kotlin.coroutines.CoroutineContext.Element) arg;
                if (value instanceof x1.p_2) {
                    deferred = (x1.p_2) value;
                }
                // An element of any other type gives null.
                return deferred;
        }
    }
}
