/* Bare stand-in for a bundled plugin's internal type (the recorder's encoder settings); only the members that the shared dispatchers touch. */
package format;

public class EncoderConfig {
}
