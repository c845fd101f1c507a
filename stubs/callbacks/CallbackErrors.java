/* Bare stand-in for a bundled plugin's internal type (pigeon's callback error helper); only the members that the shared dispatchers touch. */
package callbacks;

public final class CallbackErrors {
    public static void failure(String code, String message, String details) {
    }
}
