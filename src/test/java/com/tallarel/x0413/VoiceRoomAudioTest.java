/*
 * Checks the voice room audio channel against VoiceRoomForegroundService, AudioStateStore and the
 * overlay service under Robolectric. Calls go through DartSide on the audio channel. After
 * deliver, the tests read the service's static session fields (activeSessionToken,
 * confirmedSessionToken, sessionActive, running), its foreground notification, and the events a
 * listener receives. Each playback event carries exactly type, muted, reason and muteMicrophone.
 * When no sink takes an event, the store keeps it as pending in the voice_room_audio_state
 * preferences, and a sequence number decides whether a stream handler may install its sink.
 */
package com.tallarel.x0413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Map;

import app.bridge.AudioStateStore;
import app.bridge.AudioStateStreamHandler;
import app.bridge.ForegroundServiceConnection;

@RunWith(RobolectricTestRunner.class)
public class VoiceRoomAudioTest {
    /**
     * Passed as the first argument of every dart.call in this class.
     */
    static final String AUDIO = DartSide.AUDIO;

    /**
     * Starts a session without the microphone, which needs no permission, and returns only once
     * the service reports running.
     */
    static DartSide running() {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_MAIN));
        assertNull(dart.call(AUDIO, "updateVoiceRoomAudio", "microphone", false).errorCode);
        dart.deliver();
        assertTrue(VoiceRoomForegroundService.running);
        return dart;
    }

    static ShadowApplication app(DartSide dart) {
        return shadowOf(dart.activity.getApplication());
    }

    /**
     * The last notification the current service instance passed to startForeground.
     */
    static Notification notification(DartSide dart) {
        return shadowOf(dart.foreground.get()).getLastForegroundNotification();
    }

    /**
     * Compared with Map.of, so the event must have exactly these four entries and no others.
     */
    static Map<?, ?> event(Object event, boolean muted, String reason, boolean muteMicrophone) {
        Map<?, ?> map = (Map<?, ?>) event;
        assertEquals(Map.of("type", "playback", "muted", muted, "reason", reason, "muteMicrophone", muteMicrophone), map);
        return map;
    }

    /**
     * A microphone request without RECORD_AUDIO must fail before any state changes: the token
     * stays -1, no session becomes active, and no service start is recorded.
     */
    @Test
    public void microphoneNeedsThePermissionBeforeAnyTokenIsDrawn() {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_MAIN));
        assertEquals("MICROPHONE_PERMISSION_REQUIRED", dart.call(AUDIO, "updateVoiceRoomAudio", "microphone", true).errorCode);
        assertEquals(-1L, VoiceRoomForegroundService.activeSessionToken);
        assertFalse(VoiceRoomForegroundService.sessionActive);
        assertNull(app(dart).getNextStartedService());
    }

    /**
     * Two updates in one session share one token. The first intent carries it and matches
     * activeSessionToken, and the second, still queued, carries the same value. The different
     * defaults, -1 and -2, keep a missing extra from matching by accident.
     */
    @Test
    public void updateStartsTheServiceWithOneTokenPerSession() {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_MAIN));
        app(dart).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertNull(dart.call(AUDIO, "updateVoiceRoomAudio", "microphone", true).result);
        Intent first = app(dart).getNextStartedService();
        assertNull(dart.call(AUDIO, "updateVoiceRoomAudio", "microphone", true).result);
        Intent second = app(dart).peekNextStartedService();
        assertTrue(first.getBooleanExtra("microphone", false));
        assertEquals(VoiceRoomForegroundService.activeSessionToken, first.getLongExtra("session_token", -1));
        assertEquals(first.getLongExtra("session_token", -1), second.getLongExtra("session_token", -2));
        dart.deliver();
        assertTrue(VoiceRoomForegroundService.running);
        // After delivery, the service has confirmed the token it was started with.
        assertEquals(VoiceRoomForegroundService.activeSessionToken, VoiceRoomForegroundService.confirmedSessionToken);
        Notification notification = notification(dart);
        assertEquals("voice_room", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("静音", notification.actions[0].title.toString());
        assertEquals(2131492864, notification.getSmallIcon().getResId());
    }

    /** The system refuses a foreground start, as it does for an app in the background. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class RefusedForegroundStart extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            throw new IllegalStateException("startForegroundService() not allowed");
        }
    }

    /**
     * With foreground starts refused, the call answers FOREGROUND_SERVICE_START_FAILED, the
     * session is closed again, and the activity does not ask for notification permission.
     */
    @Test
    @Config(shadows = RefusedForegroundStart.class)
    public void refusedStartCancelsTheSessionToken() {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_MAIN));
        assertEquals("FOREGROUND_SERVICE_START_FAILED", dart.call(AUDIO, "updateVoiceRoomAudio", "microphone", false).errorCode);
        assertFalse(VoiceRoomForegroundService.sessionActive);
        assertFalse(dart.activity.notificationsRequested);
    }

    /**
     * No session was opened through the channel, so token 5 is not the active one and the service
     * stops itself instead of going foreground.
     */
    @Test
    public void onlyTheActiveSessionGoesForeground() {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_MAIN));
        dart.activity.startService(new Intent(dart.activity, VoiceRoomForegroundService.class).putExtra("microphone", false).putExtra("session_token", 5L));
        dart.deliver();
        assertFalse(VoiceRoomForegroundService.running);
        assertTrue(shadowOf(dart.foreground.get()).isStoppedBySelf());
        // Without "microphone" an intent acts only on a running service.
        dart.foreground = null;
        dart.activity.startService(new Intent(dart.activity, VoiceRoomForegroundService.class).putExtra("playback_muted", true));
        dart.deliver();
        assertTrue(shadowOf(dart.foreground.get()).isStoppedBySelf());
        // A mute flag in an intent that reaches a service with no running session is not stored.
        assertFalse(AudioStateStore.isPlaybackMuted(dart.activity));
    }

    /**
     * Stopping raises the token by exactly one, clears both session flags, and stops the
     * foreground service first and the overlay service second.
     */
    @Test
    public void stopBumpsTheTokenAndStopsBothServices() {
        DartSide dart = running();
        long token = VoiceRoomForegroundService.activeSessionToken;
        // Drains the stopped-service log so the two reads below see only what stopVoiceRoomAudio
        // stopped.
        while (app(dart).getNextStoppedService() != null) {
            // What the service stopped while it started is not what this test is about.
        }
        assertNull(dart.call(AUDIO, "stopVoiceRoomAudio").result);
        assertEquals(token + 1, VoiceRoomForegroundService.activeSessionToken);
        assertFalse(VoiceRoomForegroundService.sessionActive);
        assertFalse(VoiceRoomForegroundService.running);
        assertEquals(VoiceRoomForegroundService.class.getName(), app(dart).getNextStoppedService().getComponent().getClassName());
        assertEquals(VoiceRoomOverlayService.class.getName(), app(dart).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Without a session the flag is only stored and no service is started. With a session running
     * it is also sent as the playback_muted extra, and after delivery the notification action
     * shows the unmute label.
     */
    @Test
    public void playbackMutedIsStoredAndHandedToTheRunningService() {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_MAIN));
        assertNull(dart.call(AUDIO, "setVoiceRoomPlaybackMuted", "muted", true).errorCode);
        assertTrue(AudioStateStore.isPlaybackMuted(dart.activity));
        assertNull(app(dart).getNextStartedService());
        dart = running();
        dart.call(AUDIO, "setVoiceRoomPlaybackMuted", "muted", true);
        assertTrue(app(dart).peekNextStartedService().getBooleanExtra("playback_muted", false));
        dart.deliver();
        assertEquals("恢复声音", notification(dart).actions[0].title.toString());
    }

    /**
     * A new listener first receives a state-sync of the current state. The notification action's
     * saved intent, run as a start command, toggles mute and sends a notification-toggle event.
     */
    @Test
    public void notificationActionTogglesMuteAndTellsDart() {
        DartSide dart = running();
        T0.h_2 events = dart.listen();
        event(events.events.remove(0), false, "state-sync", false);
        Intent toggle = shadowOf(notification(dart).actions[0].actionIntent).getSavedIntent();
        // Runs onStartCommand on the existing instance with flags 0 and start id 99, as the system
        // would when the action's PendingIntent fires.
        dart.foreground.withIntent(toggle).startCommand(0, 99);
        DartSide.idle();
        event(events.events.get(0), true, "notification-toggle", false);
        assertEquals("恢复声音", notification(dart).actions[0].title.toString());
    }

    /**
     * Three kinds of focus loss in a row give one event, muted with muteMicrophone true, and the
     * notification switches to the unmute label. Two gains then add one more event, still muted,
     * with reason audio-focus-gain and muteMicrophone false.
     */
    @Test
    public void focusLossMutesOncePerLossAndGainIsReported() {
        DartSide dart = running();
        T0.h_2 events = dart.listen();
        // Drops the state-sync that listening delivers first, so the counts below cover focus
        // changes only.
        events.events.clear();
        VoiceRoomForegroundService service = dart.foreground.get();
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        DartSide.idle();
        assertEquals(1, events.events.size());
        event(events.events.get(0), true, "audio-focus-loss", true);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertEquals("恢复声音", shadowOf(manager).getNotification(4103).actions[0].title.toString());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        DartSide.idle();
        assertEquals(2, events.events.size());
        event(events.events.get(1), true, "audio-focus-gain", false);
    }

    /**
     * When the focus request is refused at start, playback is muted and the event is stored
     * because no listener exists yet. The first listener receives it, and once it has been
     * delivered a later listener gets a state-sync instead.
     */
    @Test
    public void deniedFocusMutesOnceAndTheEventWaitsForAListener() {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_MAIN));
        shadowOf(dart.activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        dart.call(AUDIO, "updateVoiceRoomAudio", "microphone", false);
        dart.deliver();
        assertTrue(AudioStateStore.isPlaybackMuted(dart.activity));
        T0.h_2 events = dart.listen();
        assertEquals(1, events.events.size());
        event(events.events.get(0), true, "audio-focus-loss", true);
        // Delivered, the stored event is cleared: the next listener gets the state instead.
        dart.messenger.listen(DartSide.EVENTS, null);
        T0.h_2 later = dart.listen();
        event(later.events.get(0), true, "state-sync", false);
    }

    /**
     * Two dispatches with no listener leave only the latest event stored, under sequence 2. The
     * stored event keeps muteMicrophone true from the first dispatch even though the second passed
     * false, and the pending entry is removed once it is delivered.
     */
    @Test
    public void storedEventsKeepTheMicrophoneRequestAndBumpTheSequence() {
        DartSide dart = running();
        AudioStateStore.dispatchPlaybackEvent(dart.activity, true, "audio-focus-loss", true);
        AudioStateStore.dispatchPlaybackEvent(dart.activity, false, "overlay-toggle", false);
        assertEquals(2L, dart.activity.getSharedPreferences("voice_room_audio_state", 0).getLong("pendingSequence", 0));
        T0.h_2 events = dart.listen();
        event(events.events.get(0), false, "overlay-toggle", true);
        assertFalse(dart.activity.getSharedPreferences("voice_room_audio_state", 0).contains("pendingEvent"));
    }

    /**
     * A handler built with an older sequence than the store's installs no sink and sends nothing.
     * A sink that throws on success is removed at the first dispatch, and that event stays pending
     * for the next listener.
     */
    @Test
    public void staleHandlerInstallsNothingAndAThrowingSinkIsDropped() {
        DartSide dart = running();
        T0.h_2 stale = new T0.h_2();
        new AudioStateStreamHandler(AudioStateStore.sequence - 1).onListen(null, stale);
        DartSide.idle();
        assertNull(AudioStateStore.activeSink);
        assertTrue(stale.events.isEmpty());
        T0.h_2 broken = new T0.h_2() {
            @Override
            public void success(Object event) {
                throw new IllegalStateException("detached");
            }
        };
        new AudioStateStreamHandler(AudioStateStore.sequence).onListen(null, broken);
        AudioStateStore.dispatchPlaybackEvent(dart.activity, true, "overlay-toggle", false);
        DartSide.idle();
        assertNull(AudioStateStore.activeSink);
        // The pending marker is read as a boolean under pendingEvent, the key checked absent after
        // delivery in the previous test.
        assertTrue(dart.activity.getSharedPreferences("voice_room_audio_state", 0).getBoolean("pendingEvent", false));
    }

    /**
     * With draw permission and the overlay setting on, the overlay binds only after the activity
     * stops, unbinds when the activity starts again, follows screen off and on, and is scheduled
     * again when its binding drops while the screen is off.
     */
    @Test
    public void overlayComesUpOnlyWhileTheAppIsHiddenOrTheScreenIsOff() {
        ShadowSettings.setCanDrawOverlays(true);
        DartSide dart = running();
        dart.activity.getPrefs().edit().putBoolean("settings.voiceRoomOverlayEnabled", true).commit();
        VoiceRoomForegroundService service = dart.foreground.get();
        service.startOverlay();
        // The app is still visible, so startOverlay starts no service.
        assertNull(app(dart).getNextStartedService());
        dart.controller.pause().stop();
        assertFalse(VoiceRoomForegroundService.appVisible);
        dart.deliver();
        // Stopping the activity marked the app hidden, so delivery brings the overlay up and the
        // foreground service binds to it.
        assertTrue(service.bound);
        assertTrue(dart.overlay != null);
        dart.controller.start();
        dart.deliver();
        assertFalse(service.bound);
        // The screen going off schedules the overlay after a short delay.
        service.screenReceiver.onReceive(service, new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(service.overlayScheduled);
        // 250 ms is long enough for the delay that screen-off schedules on the main looper, so the
        // overlay is bound afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(service.bound);
        service.screenReceiver.onReceive(service, new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(service.bound);
        // A lost binding while the screen is off schedules the overlay again.
        service.screenInteractive = false;
        service.startOverlay();
        // Calls the connection's disconnect callback directly, the way the system reports a lost
        // binding.
        new ForegroundServiceConnection(service).onServiceDisconnected(new ComponentName(service, VoiceRoomOverlayService.class));
        assertFalse(service.bound);
        assertTrue(service.overlayScheduled);
    }
}
