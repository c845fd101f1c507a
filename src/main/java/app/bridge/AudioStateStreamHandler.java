/*
 * Stream handler bound to one sequence value. Only while that value equals
 * AudioStateStore.sequence does listening install the sink and cancelling remove it, so a stale
 * handler cannot disturb a newer stream.
 */
package app.bridge;

import com.tallarel.x0413.VoiceRoomForegroundService;

public final class AudioStateStreamHandler implements T0.i_2 {
    public final long sequence;

    public AudioStateStreamHandler(long j) {
        this.sequence = j;
    }

    @Override
    public final void onCancel(Object obj) {
        Object obj2 = AudioStateStore.lock;
        long j = this.sequence;
        synchronized (obj2) {
            // A matching cancel clears activeSink whichever sink it holds at that moment.
            if (j == AudioStateStore.sequence) {
                AudioStateStore.activeSink = null;
            }
        }
    }

    @Override
    public final void onListen(Object obj, T0.g_2 eventSink) {
        Object obj2 = AudioStateStore.lock;
        long j = this.sequence;
        boolean listening;
        synchronized (obj2) {
            if (j != AudioStateStore.sequence) {
                listening = false;
            } else {
                AudioStateStore.activeSink = (T0.h_2) eventSink;
                listening = true;
            }
        }
        if (listening) {
            // Replay a stored event first; otherwise send the current playback state.
            if (VoiceRoomForegroundService.running && !AudioStateStore.replayPendingEvent(eventSink)) {
                AudioStateStore.sendPlaybackState(eventSink);
            }
        }
    }
}
