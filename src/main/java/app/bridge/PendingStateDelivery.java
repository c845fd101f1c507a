/*
 * Main-thread task that delivers one playback event map to the sink captured at dispatch time. It
 * first checks that this sink is still the active one. If so, the map is sent; if the sink throws,
 * it is dropped, and the event is stored only while the service runs. If the active sink changed
 * in the meantime, the event is stored and, when a new sink exists, replayed to it.
 */
package app.bridge;

import android.content.Context;

import com.tallarel.x0413.VoiceRoomForegroundService;

import java.util.Map;

public final class PendingStateDelivery implements Runnable {
    public final T0.g_2 callback;
    public final Context context;
    public final boolean muted;
    public final String reason;
    public final boolean muteMicrophone;
    public final Object payload;

    public PendingStateDelivery(T0.g_2 eventSink, Context context, boolean z, String str, boolean z2, Map<String, ? extends Object> map) {
        this.callback = eventSink;
        this.context = context;
        this.muted = z;
        this.reason = str;
        this.muteMicrophone = z2;
        this.payload = map;
    }

    @Override
    public final void run() {
        T0.g_2 eventSink = this.callback;
        Context context = this.context;
        boolean z = this.muted;
        String str = this.reason;
        boolean z2 = this.muteMicrophone;
        Object obj = this.payload;
        T0.h_2 pendingResult;
        synchronized (AudioStateStore.lock) {
            // activeSink is read again because it can change between posting and running.
            pendingResult = AudioStateStore.activeSink;
        }
        if (pendingResult == eventSink) {
            try {
                eventSink.success(obj);
                return;
            } catch (RuntimeException unused) {
                AudioStateStore.clearActiveSink(eventSink);
                if (VoiceRoomForegroundService.running) {
                    AudioStateStore.storePendingEvent(context, z, str, z2);
                    return;
                } else {
                    // With the service stopped, any stored event is removed instead of kept.
                    AudioStateStore.clearPendingEvent(context);
                    return;
                }
            }
        }
        // The listener changed before delivery: keep the event for replay.
        AudioStateStore.storePendingEvent(context, z, str, z2);
        if (pendingResult != null) {
            // The replay reads back the stored fields, which can include a microphone-mute request
            // kept from an earlier undelivered event.
            AudioStateStore.replayPendingEvent(pendingResult);
        }
    }
}
