package permission;

public final class PermissionCompat {
    private PermissionCompat() {
    }

    /**
     * android.os.Trace refuses labels longer than 127 characters.
     */
    public static String sanitize(String label) {
        return label.length() <= 127 ? label : label.substring(0, 127);
    }
}
