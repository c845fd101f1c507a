/*
 * Runs a voice-room session as a foreground service. onStartCommand accepts a new session only
 * when the static sessionActive flag and activeSessionToken, read under sessionLock, match the
 * intent's token. It then puts the service in the foreground with a notification that carries a
 * mute action, marks the session confirmed and running, and on the first start requests
 * voice-communication audio focus. App visibility and screen state decide whether
 * VoiceRoomOverlayService is started and bound, and stopOverlay tears it down and cancels pending
 * handler work. Mute state lives in AudioStateStore, and onDestroy and a null start intent reset
 * it to unmuted.
 */
package com.tallarel.x0413;

import support.LogTag;

import app.bridge.ActionTask;
import app.bridge.AudioFocusListener;
import app.bridge.AudioStateStore;
import app.bridge.ForegroundServiceConnection;
import app.bridge.ScreenStateReceiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

public final class VoiceRoomForegroundService extends Service {
    /**
     * Shared by startForeground and postNotification, so a re-posted notification replaces the
     * foreground one in place rather than adding a second.
     */
    private static final int NOTIFICATION_ID = 4103;
    /**
     * Monitor that keeps reads of sessionActive and activeSessionToken together in onStartCommand;
     * it is also the receiver of the endSession calls.
     */
    public static final LogTag sessionLock = new LogTag(1);
    /**
     * Set true only after startForeground succeeded and the token was confirmed; while it is
     * false, startOverlay and scheduleOverlay do nothing and a start intent without a "microphone"
     * extra is rejected.
     */
    public static volatile boolean running;
    public static volatile boolean sessionActive;
    /**
     * -1 means no token; onStartCommand compares it with the intent's "session_token" extra, which
     * also defaults to -1.
     */
    public static volatile long activeSessionToken = -1L;
    public static volatile long confirmedSessionToken = -1L;
    /**
     * Updated from the "app_visible" extra; the overlay is kept off only while this is true and
     * the screen is interactive.
     */
    public static volatile boolean appVisible;

    /**
     * Read from the "microphone" extra of a new-session intent and reused by later starts to add
     * the microphone foreground type.
     */
    public boolean microphone;

    public ForegroundServiceConnection connection;

    public boolean bound;

    /**
     * Stops scheduleOverlay from posting a second delayed task; stopOverlay clears it when it
     * drops all handler callbacks.
     */
    public boolean overlayScheduled;

    public AudioManager audioManager;

    public AudioFocusRequest focusRequest;

    /**
     * True only when the last request returned granted; abandonFocus clears it.
     */
    public boolean hasFocus;

    /**
     * Makes the focus-loss mute event fire once per session until abandonFocus resets it.
     */
    public boolean focusLossHandled;

    public boolean receiverRegistered;

    /**
     * Token of the session this instance serves; set from a new-session intent and passed to
     * endSession and releaseSession.
     */
    public long sessionToken = -1L;

    /**
     * Bound to the main looper, so delayed overlay tasks run on the main thread; stopOverlay
     * removes all of its callbacks.
     */
    public final Handler handler;

    /**
     * Assumed true until onCreate reads the real value from PowerManager.
     */
    public boolean screenInteractive;

    public final ScreenStateReceiver screenReceiver;

    public final AudioFocusListener focusListener;

    static {
        VoiceRoomForegroundService.running = false;
        VoiceRoomForegroundService.activeSessionToken = -1L;
        VoiceRoomForegroundService.confirmedSessionToken = -1L;
    }

    public VoiceRoomForegroundService() {
        this.handler = new Handler(Looper.getMainLooper());
        this.screenInteractive = true;
        this.screenReceiver = new ScreenStateReceiver(this);
        this.focusListener = new AudioFocusListener(0, this);
    }

    // Starts the overlay after a short delay when it is enabled and the app is not in the foreground.
    public static final void scheduleOverlay(VoiceRoomForegroundService service) {
        // With the app visible and the screen on, the visibility test fails and nothing is posted;
        // once the screen turns off it passes, and the task runs after 250 ms.
        if (!service.overlayScheduled && VoiceRoomForegroundService.running
                && (!VoiceRoomForegroundService.appVisible || !service.screenInteractive)
                && service.isOverlayEnabled() && Settings.canDrawOverlays(service)) {
            service.overlayScheduled = true;
            service.handler.postDelayed(new ActionTask(1, service), 250L);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is driven only through start intents.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Object service = getSystemService(AudioManager.class);
        this.audioManager = (AudioManager) service;
        // Read once here so the overlay decision is correct before any SCREEN_ON or SCREEN_OFF
        // broadcast arrives.
        this.screenInteractive = getSystemService(PowerManager.class).isInteractive();
        // The flag limits registration to one time and tells onDestroy whether to unregister; if
        // registration throws, it stays false.
        if (!this.receiverRegistered) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.SCREEN_OFF");
                filter.addAction("android.intent.action.SCREEN_ON");
                registerReceiver(this.screenReceiver, filter);
                this.receiverRegistered = true;
            } catch (RuntimeException ex) {
            }
        }
        // Notification channels exist from API 26; the id "voice_room" must match the one
        // buildNotification uses.
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
            NotificationChannel ch = new NotificationChannel("voice_room", label, NotificationManager.IMPORTANCE_LOW);
            NotificationManager service2 = getSystemService(NotificationManager.class);
            service2.createNotificationChannel(ch);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a stop: the session is ended and released, focus is
        // abandoned, the overlay is stopped, mute is reset and the service leaves the foreground.
        if (intent == null) {
            VoiceRoomForegroundService.sessionLock.endSession(this.sessionToken);
            LogTag.releaseSession(this.sessionToken);
            abandonFocus();
            stopOverlay();
            AudioStateStore.clearPendingEvent(this);
            AudioStateStore.setPlaybackMuted(this, false);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            // 2 is START_NOT_STICKY, so the system does not recreate the service after killing it.
            return 2;
        }
        long requestedSessionToken = -1;
        // The "microphone" extra marks an intent that starts a session; other intents, such as the
        // notification's mute toggle, only act on a session that is already running.
        boolean startsNewSession = intent.hasExtra("microphone");
        if (startsNewSession) {
            requestedSessionToken = intent.getLongExtra("session_token", -1L);
            boolean isActiveSession = false;
            LogTag logTag = VoiceRoomForegroundService.sessionLock;
            // Only the session that is currently active may start the service.
            synchronized (logTag) {
                if (VoiceRoomForegroundService.sessionActive && VoiceRoomForegroundService.activeSessionToken == requestedSessionToken) {
                    isActiveSession = true;
                }
            }
            if (!isActiveSession) {
                stopOverlay();
                stopSelf(startId);
                return 2;
            }
            // The token is adopted only after the check passes, so a rejected intent leaves the
            // previous token in place.
            this.sessionToken = requestedSessionToken;
        }
        // A late non-session intent, such as a mute toggle arriving after the session ended, is
        // dropped here.
        if (!VoiceRoomForegroundService.running && !startsNewSession) {
            stopOverlay();
            stopSelf(startId);
            return 2;
        }
        // Separates the first start of a session, which resets mute and requests focus, from later
        // updates to a running one.
        boolean wasRunning = VoiceRoomForegroundService.running;
        if (!wasRunning && startsNewSession) {
            AudioStateStore.clearPendingEvent(this);
        }
        // The lock keeps the read and write of the mute state together. The "toggle_mute" extra
        // only picks the source label: true gives "overlay-toggle", and false or missing gives
        // "notification-toggle".
        if ("com.tallarel.x0413.action.TOGGLE_VOICE_MUTE".equals(intent.getAction())) {
            String source = intent.getBooleanExtra("toggle_mute", false) ? "overlay-toggle" : "notification-toggle";
            synchronized (AudioStateStore.lock) {
                AudioStateStore.dispatchPlaybackEvent(this, !AudioStateStore.isPlaybackMuted(this), source, false);
            }
        }
        if (startsNewSession) {
            this.microphone = intent.getBooleanExtra("microphone", false);
            if (!wasRunning) {
                AudioStateStore.setPlaybackMuted(this, false);
            }
        }
        // Applied after the reset above, so an explicit "playback_muted" extra on the first start
        // wins over the unmuted default.
        if (intent.hasExtra("playback_muted")) {
            AudioStateStore.setPlaybackMuted(this, intent.getBooleanExtra("playback_muted", false));
        }
        if (intent.hasExtra("app_visible")) {
            VoiceRoomForegroundService.appVisible = intent.getBooleanExtra("app_visible", false);
        }
        // Media playback type, plus microphone when requested.
        int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                | (this.microphone ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
        // Built after the mute updates above, so its action label reflects the new state.
        Notification notification = buildNotification();
        try {
            // The three-argument startForeground needs API 29; below that, the type argument is
            // left out.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFICATION_ID, notification, serviceType);
            } else if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIFICATION_ID, notification, serviceType);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (RuntimeException ex) {
            // If the foreground start is refused, this instance's token is ended and released and
            // the service stops without touching audio focus.
            VoiceRoomForegroundService.sessionLock.endSession(this.sessionToken);
            LogTag.releaseSession(this.sessionToken);
            stopOverlay();
            stopSelf(startId);
            return 2;
        }
        LogTag logTag2 = VoiceRoomForegroundService.sessionLock;
        long currentSessionToken = this.sessionToken;
        boolean sessionConfirmed;
        // Checked again after startForeground because the session may have ended meanwhile; only a
        // still-active matching token sets confirmedSessionToken and running, both under the same
        // lock.
        synchronized (logTag2) {
            sessionConfirmed = VoiceRoomForegroundService.sessionActive && VoiceRoomForegroundService.activeSessionToken == currentSessionToken;
            if (sessionConfirmed) {
                VoiceRoomForegroundService.confirmedSessionToken = currentSessionToken;
                VoiceRoomForegroundService.running = true;
            }
        }
        if (!sessionConfirmed) {
            stopOverlay();
            // An unconfirmed start leaves the foreground it has just entered before stopping.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            return 2;
        }
        // Focus is requested only on the first start of a session and only when it is not already
        // held.
        if (!wasRunning) {
            AudioFocusListener audioFocusListener = this.focusListener;
            if (!this.hasFocus) {
                // Stays 0 if the request throws, which counts as not granted.
                int result = 0;
                try {
                    if (Build.VERSION.SDK_INT >= 26) {
                        AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                                .setOnAudioFocusChangeListener(audioFocusListener);
                        this.focusRequest = builder.build();
                        AudioFocusRequest audioFocusRequest = this.focusRequest;
                        result = this.audioManager.requestAudioFocus(audioFocusRequest);
                    } else {
                        result = this.audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                    }
                } catch (RuntimeException ex2) {
                }
                // 1 is AUDIOFOCUS_REQUEST_GRANTED. For example, if the call returns 0, playback is
                // muted with source "audio-focus-loss", the notification is re-posted to show the
                // muted label, and the overlay is started.
                this.hasFocus = result == 1;
                if (result != 1 && !this.focusLossHandled) {
                    this.focusLossHandled = true;
                    AudioStateStore.dispatchPlaybackEvent(this, true, "audio-focus-loss", true);
                    postNotification();
                    startOverlay();
                }
            }
        }
        // Runs on every accepted start so the overlay follows new visibility or mute values;
        // startOverlay decides whether to show or stop it.
        startOverlay();
        return 2;
    }

    @Override
    public final void onDestroy() {
        LogTag.releaseSession(this.sessionToken);
        // The flag is cleared before unregistering, and an IllegalArgumentException for a receiver
        // that is not registered is ignored.
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            try {
                unregisterReceiver(this.screenReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
        abandonFocus();
        stopOverlay();
        AudioStateStore.clearPendingEvent(this);
        // Mute is reset so that a later session starts unmuted.
        AudioStateStore.setPlaybackMuted(this, false);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * The single action sends TOGGLE_VOICE_MUTE back to this service; because that intent has no
     * "microphone" extra, it takes effect only while running is true.
     */
    public final Notification buildNotification() {
        CharSequence label = getApplicationInfo().loadLabel(getPackageManager());
        boolean muted = AudioStateStore.isPlaybackMuted(this);
        Intent mutIntent = new Intent(this, VoiceRoomForegroundService.class).setAction("com.tallarel.x0413.action.TOGGLE_VOICE_MUTE");
        // The fixed request code and action make each call reuse one PendingIntent; the flags are
        // FLAG_IMMUTABLE and FLAG_UPDATE_CURRENT, and API 31 and later require a mutability flag.
        PendingIntent mutePending = PendingIntent.getService(this, 4105, mutIntent, 67108864 | 134217728);
        // The label depends on the mute state, so the notification must be rebuilt after each mute
        // change.
        String actionLabel = muted ? "恢复声音" : "静音";
        return new NotificationCompat.Builder(this, "voice_room")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(label)
                .setContentText("语音房运行中")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                // Ongoing notification.
                .setOngoing(true)
                .addAction(android.R.drawable.ic_lock_silent_mode, actionLabel, mutePending)
                .build();
    }

    public final void postNotification() {
        try {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Re-posting under NOTIFICATION_ID refreshes the foreground notification in place; any
            // RuntimeException is ignored.
            manager.notify(NOTIFICATION_ID, buildNotification());
        } catch (RuntimeException ex) {
        }
    }

    /**
     * Checks in order that the session is running, the setting and visibility allow an overlay,
     * and overlay permission is granted; any failed check stops the overlay, so calling this also
     * hides it.
     */
    public final void startOverlay() {
        if (!VoiceRoomForegroundService.running) {
            stopOverlay();
            return;
        }
        if (!isOverlayEnabled() || (VoiceRoomForegroundService.appVisible && this.screenInteractive)) {
            stopOverlay();
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            stopOverlay();
            return;
        }
        // The current mute state goes with the intent so the overlay starts with the same state.
        Intent intent = new Intent(this, VoiceRoomOverlayService.class).putExtra("playback_muted", AudioStateStore.isPlaybackMuted(this));
        try {
            startService(intent);
            // Binds only once; 65 is BIND_AUTO_CREATE plus BIND_IMPORTANT. If binding fails, the
            // connection is dropped and the overlay service just started is stopped again.
            if (!this.bound) {
                this.connection = new ForegroundServiceConnection(this);
                ForegroundServiceConnection foregroundServiceConnection = this.connection;
                this.bound = bindService(intent, foregroundServiceConnection, 65);
                if (!this.bound) {
                    this.connection = null;
                    stopService(intent);
                }
            }
        } catch (IllegalStateException | SecurityException e) {
            // startService can throw when background starts are not allowed; clearing the state
            // lets a later call try to bind again.
            this.connection = null;
            this.bound = false;
        }
    }

    public final void stopOverlay() {
        Handler handler = this.handler;
        // Cancels every pending task, including one posted by scheduleOverlay, so scheduling can
        // happen again once the flag is cleared.
        handler.removeCallbacksAndMessages((Object) null);
        this.overlayScheduled = false;
        ForegroundServiceConnection foregroundServiceConnection = this.connection;
        // Detached before unbinding, so a failed unbind still leaves no stale reference.
        this.connection = null;
        if (this.bound) {
            this.bound = false;
            if (foregroundServiceConnection != null) {
                try {
                    unbindService(foregroundServiceConnection);
                } catch (IllegalArgumentException e) {
                }
            }
        }
        // Runs even when not bound, so the overlay service is stopped whether or not this instance
        // bound it.
        stopService(new Intent(this, VoiceRoomOverlayService.class));
    }

    public final boolean isOverlayEnabled() {
        // The native preference file wins when it holds the key; otherwise the "flutter."-prefixed
        // key in Flutter's shared_preferences file is read, and a key missing from both means
        // disabled.
        SharedPreferences preferences = getSharedPreferences("yuyinfang_settings", 0);
        if (preferences.contains("settings.voiceRoomOverlayEnabled")) {
            return preferences.getBoolean("settings.voiceRoomOverlayEnabled", false);
        }
        return getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("flutter.settings.voiceRoomOverlayEnabled", false);
    }

    public final void abandonFocus() {
        AudioManager audioManager = this.audioManager;
        // Returns early if onCreate has not yet set the manager.
        if (audioManager == null) {
            return;
        }
        try {
            // On API 26 and later the stored request is abandoned and dropped; below that, focus
            // is released through the listener.
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest audioFocusRequest = this.focusRequest;
                if (audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                }
                this.focusRequest = null;
            } else {
                audioManager.abandonAudioFocus(this.focusListener);
            }
        } catch (RuntimeException ex) {
        }
        this.hasFocus = false;
        // Resetting this lets the next session send its focus-loss event again.
        this.focusLossHandled = false;
    }

}
