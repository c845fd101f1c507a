package support;

import android.content.Context;
import android.content.Intent;

import com.tallarel.x0413.VoiceRoomForegroundService;

/**
 * The class of VoiceRoomForegroundService's companion object: the lock that the session token code
 * synchronizes on, and the calls that end a session or reach the running service.
 */
public final class LogTag {
    public final int kind;

    public LogTag(int kind) {
        this.kind = kind;
    }

    /**
     * Ends the session only while it is active under the given token.
     */
    public final void endSession(long token) {
        synchronized (this) {
            if (VoiceRoomForegroundService.sessionActive && VoiceRoomForegroundService.activeSessionToken == token) {
                VoiceRoomForegroundService.sessionActive = false;
            }
        }
    }

    public final void cancel(long token) {
        endSession(token);
    }

    /**
     * Clears running only for the token the service went foreground with.
     */
    public static void releaseSession(long token) {
        synchronized (VoiceRoomForegroundService.sessionLock) {
            if (VoiceRoomForegroundService.confirmedSessionToken == token) {
                VoiceRoomForegroundService.running = false;
                VoiceRoomForegroundService.confirmedSessionToken = -1L;
            }
        }
    }

    /**
     * Stores whether the app is visible and, while the service runs, hands it the new state.
     */
    public final void updateAppState(Context context, boolean visible) {
        VoiceRoomForegroundService.appVisible = visible;
        if (VoiceRoomForegroundService.running) {
            try {
                context.startService(new Intent(context, VoiceRoomForegroundService.class).putExtra("app_visible", visible));
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Asks the foreground service to run startOverlay again; true when the start call went through.
     */
    public static boolean startOverlayService(Context context) {
        try {
            return context.startService(new Intent(context, VoiceRoomForegroundService.class)) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
