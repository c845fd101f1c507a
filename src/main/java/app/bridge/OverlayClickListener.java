/*
 * Click handler for overlay views, with the action chosen by kind. Kind 0 asks the foreground
 * service to toggle voice mute, and any other kind brings the app's launch activity to the front.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.tallarel.x0413.VoiceRoomForegroundService;
import com.tallarel.x0413.VoiceRoomOverlayService;

public final class OverlayClickListener implements View.OnClickListener {
    public final int kind;
    public final VoiceRoomOverlayService service;

    public OverlayClickListener(VoiceRoomOverlayService voiceRoomOverlayService, int i) {
        this.kind = i;
        this.service = voiceRoomOverlayService;
    }

    @Override
    public final void onClick(View view) {
        int i = this.kind;
        Context context = this.service;
        switch (i) {
            case 0:
                Context context2 = context;
                // The service receives both the toggle action and a toggle_mute extra set to true.
                Intent putExtra = new Intent(context2, VoiceRoomForegroundService.class).setAction("com.tallarel.x0413.action.TOGGLE_VOICE_MUTE").putExtra("toggle_mute", true);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(putExtra, "putExtra(...)");
                try {
                    context2.startService(putExtra);
                    return;
                } catch (RuntimeException unused) {
                    return;
                }
            default:
                PackageManager packageManager = context.getPackageManager();
                // This is null when the package has no launch activity, and then the click does
                // nothing.
                Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(context.getPackageName());
                if (launchIntentForPackage != null) {
                    Intent addFlags = launchIntentForPackage.addFlags(805306368);
                    if (addFlags != null) {
                        try {
                            context.startActivity(addFlags);
                            return;
                        } catch (RuntimeException unused2) {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
        }
    }
}
