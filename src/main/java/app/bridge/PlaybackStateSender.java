/*
 * Main-thread task that sends a "state-sync" playback map, carrying the captured mute flag, to a
 * sink if that sink is still active. Otherwise the current state is sent again to whichever sink
 * is active now.
 */
package app.bridge;

public final class PlaybackStateSender implements Runnable {
    public final T0.g_2 sink;
    public final boolean muted;

    public PlaybackStateSender(T0.g_2 eventSink, boolean z) {
        this.sink = eventSink;
        this.muted = z;
    }

    @Override
    public final void run() {
        T0.g_2 eventSink = this.sink;
        boolean z = this.muted;
        T0.h_2 pendingResult;
        synchronized (AudioStateStore.lock) {
            pendingResult = AudioStateStore.activeSink;
        }
        if (pendingResult == eventSink) {
            try {
                // A state sync never asks for the microphone to be muted.
                eventSink.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("type", "playback"), new kotlin.Pair("muted", Boolean.valueOf(z)), new kotlin.Pair("reason", "state-sync"), new kotlin.Pair("muteMicrophone", Boolean.FALSE)}));
                return;
            } catch (RuntimeException unused) {
                AudioStateStore.clearActiveSink(eventSink);
                synchronized (AudioStateStore.lock) {
                    pendingResult = AudioStateStore.activeSink;
                }
                // After a failure, a different, newer sink still gets the state; the failed sink
                // is not retried.
                if (!(pendingResult == null || pendingResult == eventSink)) {
                    AudioStateStore.sendPlaybackState(pendingResult);
                }
                return;
            }
        }
        if (pendingResult != null) {
            // sendPlaybackState reads the mute flag again for the new sink, rather than reusing
            // the one captured here.
            AudioStateStore.sendPlaybackState(pendingResult);
        }
    }
}
