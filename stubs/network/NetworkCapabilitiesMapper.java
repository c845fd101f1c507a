/* Bare stand-in for a bundled plugin's internal type (the connectivity plugin's capability mapper); only the members that the shared dispatchers touch. */
package network;

import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

public final class NetworkCapabilitiesMapper {
    public static Object toMap(NetworkCapabilities capabilities) {
        List<String> types = new ArrayList<>();
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            types.add("wifi");
        }
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            types.add("mobile");
        }
        if (types.isEmpty()) {
            types.add("none");
        }
        return types;
    }
}
