package com.tallarel.x0413;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import app.bridge.AudioStateStore;
import messaging.BinaryMessenger;

/**
 * Plays the Dart side through the stand-in messenger, and the system's part of delivering the
 * intents that the app starts its services with.
 */
public final class DartSide {
    public static final String APP = "com.tallarel.x0413/app";
    public static final String AUDIO = "com.tallarel.x0413/voice_room_audio";
    public static final String EVENTS = "com.tallarel.x0413/playback_events";
    public static final String INVITE = "com.tallarel.x0413/room_invite";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BinaryMessenger messenger;
    public ServiceController<VoiceRoomForegroundService> foreground;
    public ServiceController<VoiceRoomOverlayService> overlay;
    private int startId;

    public DartSide(Intent launch) {
        // The service's state is static and outlives one test in this JVM.
        VoiceRoomForegroundService.running = false;
        VoiceRoomForegroundService.sessionActive = false;
        VoiceRoomForegroundService.activeSessionToken = -1L;
        VoiceRoomForegroundService.confirmedSessionToken = -1L;
        VoiceRoomForegroundService.appVisible = false;
        AudioStateStore.activeSink = null;
        AudioStateStore.appContext = null;
        // FileProvider keeps its roots per authority, and each test has another cache folder.
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        messenger = activity.flutterEngine.messenger;
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Calls a method as Dart would and waits for the reply, which may come from another thread. */
    public S0.n_2 call(String channel, String method, Object... keysAndValues) {
        S0.n_2 reply = messenger.invokeMethod(channel, method, args(keysAndValues));
        long end = System.currentTimeMillis() + 10000;
        while (!reply.done && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return reply;
    }

    /** Dart listens on the playback event channel; what the app replays or syncs has arrived. */
    public T0.h_2 listen() {
        T0.h_2 events = messenger.listen(EVENTS, null);
        idle();
        return events;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the stops and then the starts that the app asked for to the services, as the system would. */
    public void deliver() {
        ShadowApplication app = shadowOf(activity.getApplication());
        for (Intent intent = app.getNextStoppedService(); intent != null; intent = app.getNextStoppedService()) {
            if (intent.getComponent().getClassName().equals(VoiceRoomOverlayService.class.getName())) {
                if (overlay != null) {
                    overlay.destroy();
                    overlay = null;
                }
            } else if (foreground != null) {
                foreground.destroy();
                foreground = null;
            }
        }
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(VoiceRoomOverlayService.class.getName())) {
                if (overlay == null) {
                    overlay = Robolectric.buildService(VoiceRoomOverlayService.class, intent).create();
                }
                overlay.withIntent(intent).startCommand(0, ++startId);
            } else {
                if (foreground == null) {
                    foreground = Robolectric.buildService(VoiceRoomForegroundService.class, intent).create();
                }
                foreground.withIntent(intent).startCommand(0, ++startId);
            }
            idle();
        }
    }
}
