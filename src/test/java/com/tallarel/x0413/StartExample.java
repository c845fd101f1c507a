/*
 * Runs one session against the real activity and services. The invite and app info are read first.
 * Audio then starts with the microphone off, and its service start is delivered. Playback is
 * muted, a focus change is reported, and audio is stopped. Between steps it prints whether the
 * foreground service reports running.
 */
package com.tallarel.x0413;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user would, from an invite link, and plays the Dart side: prints each reply
 * and playback event. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        DartSide dart = new DartSide(new Intent(Intent.ACTION_VIEW, Uri.parse("yuyinfang://room/42")));
        print("getInitialRoomInvite", dart.call(DartSide.APP, "getInitialRoomInvite"));
        print("getAppInfo", dart.call(DartSide.APP, "getAppInfo"));
        // Listening begins before audio starts, so the events printed at the end cover the whole
        // session.
        T0.h_2 events = dart.messenger.listen(DartSide.EVENTS, null);
        print("updateVoiceRoomAudio", dart.call(DartSide.AUDIO, "updateVoiceRoomAudio", "microphone", false));
        // Service starts take effect only when deliver hands them over, so running is read after
        // it.
        dart.deliver();
        System.out.println("service running: " + VoiceRoomForegroundService.running);
        print("setVoiceRoomPlaybackMuted", dart.call(DartSide.AUDIO, "setVoiceRoomPlaybackMuted", "muted", true));
        dart.deliver();
        // Calls the service's focus listener directly, as the system would, then idles so that
        // anything it posted to the main looper runs before the stop.
        dart.foreground.get().focusListener.onAudioFocusChange(-1);
        DartSide.idle();
        print("stopVoiceRoomAudio", dart.call(DartSide.AUDIO, "stopVoiceRoomAudio"));
        dart.deliver();
        System.out.println("service running: " + VoiceRoomForegroundService.running);
        System.out.println("playback events: " + events.events);
    }

    private static void print(String method, S0.n_2 reply) {
        // An error reply prints its code and message. Otherwise the result is printed, which may
        // be null.
        System.out.println(method + " -> " + (reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage : reply.result));
    }
}
