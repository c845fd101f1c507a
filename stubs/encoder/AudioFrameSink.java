/* Bare stand-in for a bundled plugin's internal type (the recorder's encoder); only the members that the shared dispatchers touch. */
package encoder;

public interface AudioFrameSink {
    void start();

    void encode(byte[] bytes);
}
