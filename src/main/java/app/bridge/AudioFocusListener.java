/*
 * Routes audio-focus changes to one of several targets, chosen by kind. Kind 0 drives the
 * voice-room foreground service. While the service runs, a loss sends a single "audio-focus-loss"
 * playback event through AudioStateStore, posts a notification and starts the overlay. A later
 * gain sends "audio-focus-gain" and starts the overlay again. Kinds 1 and 2 pass the focus code to
 * the target's B method, and any other kind pauses or resumes a recording session. The target must
 * have the type its kind expects, or the cast throws.
 */
package app.bridge;

import android.media.AudioManager;

import com.tallarel.x0413.VoiceRoomForegroundService;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final Object target;

    public AudioFocusListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        int i2 = this.kind;
        Object obj = this.target;
        switch (i2) {
            case 0:
                VoiceRoomForegroundService voiceRoomForegroundService = (VoiceRoomForegroundService) obj;
                // Focus changes are ignored entirely while the service is not running, so no event
                // or overlay change happens.
                if (VoiceRoomForegroundService.running) {
                    // Transient loss (-2) pauses but keeps hasFocus. Loss (-1) also clears it.
                    // Ducking (-3) and other codes change nothing.
                    if (i != -2) {
                        if (i != -1) {
                            // A gain always sets hasFocus, but it sends an event only when an
                            // earlier loss was handled, so a gain with no prior loss is silent.
                            if (i == 1) {
                                voiceRoomForegroundService.hasFocus = true;
                                if (voiceRoomForegroundService.focusLossHandled) {
                                    voiceRoomForegroundService.focusLossHandled = false;
                                    // The gain event still reports muted as true; only the reason
                                    // differs, and it does not ask for the microphone to be muted.
                                    AudioStateStore.dispatchPlaybackEvent(voiceRoomForegroundService, true, "audio-focus-gain", false);
                                    voiceRoomForegroundService.startOverlay();
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    } else if (voiceRoomForegroundService.focusLossHandled) {
                        return;
                    } else {
                        // focusLossHandled makes repeated losses send only one event. The loss event
                        // also asks for the microphone to be muted.
                        voiceRoomForegroundService.focusLossHandled = true;
                        AudioStateStore.dispatchPlaybackEvent(voiceRoomForegroundService, true, "audio-focus-loss", true);
                        voiceRoomForegroundService.postNotification();
                        voiceRoomForegroundService.startOverlay();
                        return;
                    }
                    voiceRoomForegroundService.hasFocus = false;
                    // This is the same single-event guard as in the transient branch, so a full
                    // loss after a transient one sends nothing new.
                    if (!voiceRoomForegroundService.focusLossHandled) {
                        voiceRoomForegroundService.focusLossHandled = true;
                        AudioStateStore.dispatchPlaybackEvent(voiceRoomForegroundService, true, "audio-focus-loss", true);
                        voiceRoomForegroundService.postNotification();
                        voiceRoomForegroundService.startOverlay();
                        return;
                    }
                    return;
                }
                return;
            case 1:
                ((a2.a_2) obj).B(i);
                return;
            case 2:
                ((a2.a_2) obj).B(i);
                return;
            default:
                y0.a_2 recordingController = (y0.a_2) obj;
                // Any kind of focus loss pauses the active recording.
                if (kotlin.collections.ArraysKt.asList(new Integer[]{-1, -2, -3}).contains(Integer.valueOf(i))) {
                    y0.d_2 recordingSession = recordingController.d;
                    // Only a session whose a() returns true is touched; setting d is what lets a
                    // later gain resume it.
                    if (recordingSession != null && recordingSession.a()) {
                        recordingSession.c.set(true);
                        recordingSession.d.set(true);
                        return;
                    }
                    return;
                } else if (i == 1) {
                    t0.d_2 track = recordingController.f;
                    // A gain reaching this point with no f set throws here.
                    kotlin.jvm.internal.Intrinsics.checkNotNull(track);
                    // A gain resumes only when the track mode is PAUSE_RESUME, the session and its
                    // g exist, and d was set by an earlier loss.
                    if (track.q == t0.b.PAUSE_RESUME) {
                        y0.d_2 recordingSession2 = recordingController.d;
                        if (recordingSession2 == null || recordingSession2.g == null) {
                            return;
                        }
                        if (recordingSession2.d.get()) {
                            recordingSession2.b();
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
        }
    }
}
