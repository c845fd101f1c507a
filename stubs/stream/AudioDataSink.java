/* Bare stand-in for a bundled plugin's internal type (the recorder's audio stream handler); only the members that the shared dispatchers touch. */
package stream;

public class AudioDataSink {
    public Object eventSink;
}
