/* Bare stand-in for a bundled plugin's internal type (the connectivity plugin's pending reply); only the members that the shared dispatchers touch. */
package connectivity;

import plugin.MethodResult;

public class PendingListResult {
    public Holder holder;
    public MethodResult result;

    public static class Holder {
        public Object context;
    }
}
