/*
 * Runnable that calls restorePosition on the overlay service when it runs. Both kind values lead
 * to that same call, so the kind passed in does not change the outcome.
 */
package app.bridge;

import com.tallarel.x0413.VoiceRoomOverlayService;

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
                voiceRoomOverlayService.restorePosition();
                return;
            default:
                voiceRoomOverlayService.restorePosition();
                return;
        }
    }
}
