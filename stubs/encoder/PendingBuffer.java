/* Bare stand-in for a bundled plugin's internal type (the recorder's queued buffer); only the members that the shared dispatchers touch. */
package encoder;

public class PendingBuffer {
}
