/*
 * Tracks the screen turning off and on for the voice room foreground service: each broadcast sets
 * the service's screenInteractive flag, then screen off calls scheduleOverlay and screen on calls
 * startOverlay.
 */
package app.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallarel.x0413.VoiceRoomForegroundService;

/**
 * Screen off schedules the overlay; screen on lets startOverlay decide whether it stays.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {
    public final VoiceRoomForegroundService service;

    public ScreenStateReceiver(VoiceRoomForegroundService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The checks compare the constant against the action, so a null action or any other action
        // leaves the service untouched.
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            service.screenInteractive = false;
            VoiceRoomForegroundService.scheduleOverlay(service);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            service.screenInteractive = true;
            service.startOverlay();
        }
    }
}
