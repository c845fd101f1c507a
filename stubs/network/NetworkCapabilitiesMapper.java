/* Bare stand-in for a bundled plugin's internal type (the connectivity plugin's capability mapper); only the members that the shared dispatchers touch. */
package network;

import android.net.NetworkCapabilities;

public final class NetworkCapabilitiesMapper {
    public static Object toMap(NetworkCapabilities capabilities) {
        return null;
    }
}
