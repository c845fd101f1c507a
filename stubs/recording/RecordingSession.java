/* Bare stand-in for a bundled plugin's internal type (the recorder's recording session); only the members that the shared dispatchers touch. */
package recording;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import encoder.AudioFrameSink;
import kotlin.Pair;
import recorder.AudioRecorder;
import recorder.RecorderState;

/**
 * Recording state kept in public fields; notifyStarted, release and onError do nothing, and
 * getters return provider and active unchanged.
 */
public class RecordingSession {
    public Object config;
    public AudioRecorder recorder;
    public Object pauseCallback;
    public final AtomicBoolean paused = new AtomicBoolean();
    public final Semaphore resumeSignal = new Semaphore(0);
    public Listener listener;
    public Provider provider;
    public boolean active;

    public Provider encoderProvider() {
        return provider;
    }

    public void notifyStarted() {
    }

    public boolean isActive() {
        return active;
    }

    public void release(AudioRecorder recorder, AudioFrameSink encoder) {
    }

    public interface Provider {
        Pair create(Object config, RecordingSession session);
    }

    public interface StateListener {
        void onStateChanged(RecorderState state);
    }

    public static class Listener {
        public StateListener stateListener;

        public void onError(Exception error) {
        }
    }
}
