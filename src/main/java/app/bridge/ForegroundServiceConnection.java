/*
 * Service connection that the voice-room foreground service uses for its own binding, and it only
 * reacts when the binding ends.
 */
package app.bridge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tallarel.x0413.VoiceRoomForegroundService;

/**
 * Every way of losing the binding marks the service unbound, drops the connection and calls
 * scheduleOverlay.
 */
public final class ForegroundServiceConnection implements ServiceConnection {
    /**
     * This is the service whose bound and connection fields are reset, and which scheduleOverlay
     * is then called on.
     */
    public final VoiceRoomForegroundService service;

    public ForegroundServiceConnection(VoiceRoomForegroundService voiceRoomForegroundService) {
        this.service = voiceRoomForegroundService;
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        VoiceRoomForegroundService voiceRoomForegroundService = this.service;
        voiceRoomForegroundService.bound = false;
        // Clearing connection drops the service's reference to this object, so a fresh binding
        // needs a new connection.
        voiceRoomForegroundService.connection = null;
        // scheduleOverlay is static and takes the service explicitly.
        VoiceRoomForegroundService.scheduleOverlay(voiceRoomForegroundService);
    }

    @Override
    public final void onNullBinding(ComponentName componentName) {
        VoiceRoomForegroundService voiceRoomForegroundService = this.service;
        voiceRoomForegroundService.bound = false;
        // A null binding is treated like a dead binding, so the service never stays marked as
        // bound.
        voiceRoomForegroundService.connection = null;
        VoiceRoomForegroundService.scheduleOverlay(voiceRoomForegroundService);
    }

    /**
     * Nothing is stored here, so this class only ever clears bound and connection.
     */
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        VoiceRoomForegroundService voiceRoomForegroundService = this.service;
        voiceRoomForegroundService.bound = false;
        // A disconnect follows the same path as the two other binding losses.
        voiceRoomForegroundService.connection = null;
        VoiceRoomForegroundService.scheduleOverlay(voiceRoomForegroundService);
    }
}
