package app.bridge;

import b1.ReplyCodes;
import b1.ReplyFlags;
import b1.WebViewHandle;

import com.tallarel.x0413.MainActivity;

import java.util.Arrays;

/**
 * One function object whose behaviour is picked by type; only type 0 and the default branch can
 * return a non-null value.
 */
public final class ResultMapper implements o1.l_2 {
    public final int type;

    public ResultMapper(int i) {
        this.type = i;
    }

    @Override
    public final Object g(Object arg) {
        int i = this.type;
        x1.p_2 deferred = null;
        switch (i) {
            case 0:
                // Type 0 needs a Byte argument; anything else throws ClassCastException.
                byte b = ((Byte) arg).byteValue();
                int i3 = MainActivity.DEFAULT_VALUE;
                // Unsigned byte value as two lowercase hex digits.
                String format = String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 255)}, 1));
                return format;
            case 1:
                d1.e_2 event = (d1.e_2) arg;
                return null;
            case 2:
                d1.e_2 event2 = (d1.e_2) arg;
                int i4 = ReplyCodes.code;
                return null;
            case 3:
                d1.e_2 event3 = (d1.e_2) arg;
                int i5 = WebViewHandle.version;
                return null;
            case 4:
                d1.e_2 event4 = (d1.e_2) arg;
                int i6 = ReplyFlags.flags;
                return null;
            // Any type other than 0 to 4 lands here and returns the argument only when it is an
            // x1.p_2, else null.
            default:
                h1.f_2 value = (h1.f_2) arg;
                if (value instanceof x1.p_2) {
                    deferred = (x1.p_2) value;
                }
                return deferred;
        }
    }
}
