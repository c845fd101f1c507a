/* Bare stand-in for a bundled plugin's internal type (the recorder's encoder session); only the members that the shared dispatchers touch. */
package encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import format.EncoderConfig;

/**
 * Encoder session state held in public fields of a HandlerThread; fail and processInput do nothing
 * here.
 */
public class AudioCodecSession extends HandlerThread {
    public MediaFormat format;
    public float bytesPerMicrosecond;
    public String codecName;
    public Factory encoderFactory;
    public FrameSink frameSink;
    public MediaCodec codec;
    public EncoderConfig encoderConfig;
    public boolean stopped;
    public final List<PendingBuffer> pendingBuffers = new ArrayList<>();
    public int inputIndex = -1;
    public Semaphore drainPermit;

    public AudioCodecSession(String name) {
        super(name);
    }

    public void fail(Exception error) {
    }

    public void processInput() {
    }

    public interface Factory {
        EncoderConfig create(Object config);
    }

    public static class FrameSink {
        public Object config;
    }
}
