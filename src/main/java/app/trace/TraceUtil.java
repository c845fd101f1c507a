/*
 * Opens android.os.Trace sections whose names are cut to the 127-character limit, then passed
 * through PermissionCompat.sanitize.
 */
package app.trace;

import permission.PermissionCompat;

import android.os.Trace;

public abstract class TraceUtil implements AutoCloseable {

    public static String truncate(String str) {
        if (str.length() <= 127) return str;
        // Longer names keep 124 characters plus "..." for exactly 127.
        return str.substring(0, 124) + "...";
    }

    public static void beginSection(String name) {
        Trace.beginSection(PermissionCompat.sanitize(truncate(name)));
    }
}
