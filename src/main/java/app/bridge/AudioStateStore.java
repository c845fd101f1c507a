/*
 * Keeps the playback-mute flag and at most one undelivered playback event in the
 * "voice_room_audio_state" preferences, with every access guarded by one lock.
 * dispatchPlaybackEvent records the flag. It then either posts the event map to the active sink on
 * the main thread or, with no sink, stores the event as pending. replayPendingEvent later posts a
 * stored event to a newly listening sink. Only setPlaybackMuted and storePendingEvent set
 * appContext, so replay and state sync do nothing until one of them has run.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public abstract class AudioStateStore {
    /**
     * This is the sink currently receiving events; it is null while nobody listens.
     */
    public static volatile T0.h_2 activeSink;
    public static volatile Context appContext;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Object lock = new Object();
    /**
     * Stream handlers compare their own sequence with this value, and only the matching handler
     * may set or clear activeSink.
     */
    public static long sequence;

    /**
     * This returns false when no flag has been stored yet.
     */
    public static boolean isPlaybackMuted(Context context) {
        boolean z;
        synchronized (lock) {
            z = context.getApplicationContext().getSharedPreferences("voice_room_audio_state", 0).getBoolean("playbackMuted", false);
        }
        return z;
    }

    public static void setPlaybackMuted(Context context, boolean z) {
        Context applicationContext = context.getApplicationContext();
        synchronized (lock) {
            appContext = applicationContext;
            applicationContext.getSharedPreferences("voice_room_audio_state", 0).edit().putBoolean("playbackMuted", z).apply();
        }
    }

    public static void dispatchPlaybackEvent(Context context, boolean z, String str, boolean z2) {
        Map build;
        synchronized (lock) {
            // Java locks are reentrant, so taking lock again inside setPlaybackMuted does not
            // block.
            setPlaybackMuted(context, z);
            Context applicationContext = context.getApplicationContext();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            build = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("type", "playback"), new kotlin.Pair("muted", Boolean.valueOf(z)), new kotlin.Pair("reason", str), new kotlin.Pair("muteMicrophone", Boolean.valueOf(z2))});
            T0.h_2 pendingResult = activeSink;
            if (pendingResult != null) {
                // The delivery task also carries the raw fields, so it can store the event if the
                // sink changes or fails before it runs.
                mainHandler.post(new PendingStateDelivery(pendingResult, applicationContext, z, str, z2, (Map<String, ? extends Object>) build));
            } else {
                storePendingEvent(applicationContext, z, str, z2);
            }
        }
    }

    public static void storePendingEvent(Context context, boolean z, String str, boolean z2) {
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;
        synchronized (lock) {
            SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("voice_room_audio_state", 0);
            // A microphone-mute request from an undelivered earlier event is kept.
            sharedPreferences.edit().putBoolean("pendingEvent", true).putBoolean("pendingMuted", z).putString("pendingReason", str).putBoolean("pendingMuteMicrophone", z2 || (sharedPreferences.getBoolean("pendingEvent", false) && sharedPreferences.getBoolean("pendingMuteMicrophone", false))).putLong("pendingSequence", sharedPreferences.getLong("pendingSequence", 0) + 1).apply();
        }
    }

    /**
     * This returns true only when appContext is set and an event is stored. The event is posted to
     * the sink but stays in preferences here.
     */
    public static boolean replayPendingEvent(T0.g_2 eventSink) {
        Context context = appContext;
        if (context != null) {
            PendingEvent pendingEvent;
            synchronized (lock) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("voice_room_audio_state", 0);
                if (!sharedPreferences.getBoolean("pendingEvent", false)) {
                    pendingEvent = null;
                } else {
                    // These are fallbacks for missing keys; a null reason string is also replaced,
                    // so PendingEvent always gets a non-null reason.
                    boolean pendingMuted = sharedPreferences.getBoolean("pendingMuted", true);
                    String pendingReason = sharedPreferences.getString("pendingReason", "audio-focus-loss");
                    pendingEvent = new PendingEvent(pendingMuted, pendingReason == null ? "audio-focus-loss" : pendingReason, sharedPreferences.getBoolean("pendingMuteMicrophone", false), sharedPreferences.getLong("pendingSequence", 0));
                }
            }
            if (pendingEvent != null) {
                mainHandler.post(new RoutedTask(eventSink, pendingEvent, context, 2));
                return true;
            }
        }
        return false;
    }

    public static void clearPendingEvent(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("voice_room_audio_state", 0);
        synchronized (lock) {
            sharedPreferences.edit().remove("pendingEvent").remove("pendingMuted").remove("pendingReason").remove("pendingMuteMicrophone").remove("pendingSequence").apply();
        }
    }

    /**
     * The event is cleared only if its sequence still matches. For example, if event 3 is replayed
     * and event 4 is stored meanwhile, clearing with 3 leaves event 4 in place.
     */
    public static void clearPendingIfSequence(Context context, long j) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("voice_room_audio_state", 0);
        synchronized (lock) {
            if (sharedPreferences.getLong("pendingSequence", 0) == j) {
                sharedPreferences.edit().remove("pendingEvent").remove("pendingMuted").remove("pendingReason").remove("pendingMuteMicrophone").remove("pendingSequence").apply();
            }
        }
    }

    public static void sendPlaybackState(T0.g_2 eventSink) {
        Context context = appContext;
        if (context != null) {
            // The mute flag is read now, at posting time, and not when the task runs.
            mainHandler.post(new PlaybackStateSender(eventSink, isPlaybackMuted(context)));
        }
    }

    public static void clearActiveSink(T0.g_2 eventSink) {
        synchronized (lock) {
            // Sinks are compared by identity, so a stale sink never removes a newer one.
            if (activeSink == eventSink) {
                activeSink = null;
            }
        }
    }
}
