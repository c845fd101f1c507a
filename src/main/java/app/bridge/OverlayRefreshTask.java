package app.bridge;

import com.tallarel.x0413.VoiceRoomOverlayService;

/**
 * Both kinds call restorePosition, so the kind value has no effect on what runs.
 */
public final class OverlayRefreshTask implements Runnable {
    public final int kind;
    public final VoiceRoomOverlayService service;

    public OverlayRefreshTask(VoiceRoomOverlayService voiceRoomOverlayService, int i) {
        this.kind = i;
        this.service = voiceRoomOverlayService;
    }

    @Override
    public final void run() {
        int i = this.kind;
        VoiceRoomOverlayService voiceRoomOverlayService = this.service;
        switch (i) {
            case 0:
                int i2 = VoiceRoomOverlayService.DEFAULT_FLAGS;
                voiceRoomOverlayService.restorePosition();
                return;
            default:
                int i3 = VoiceRoomOverlayService.DEFAULT_FLAGS;
                voiceRoomOverlayService.restorePosition();
                return;
        }
    }
}
