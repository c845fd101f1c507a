/*
 * Checks the floating pill that VoiceRoomOverlayService shows while voice room audio runs and the
 * app is in the background. The service stops itself when audio or the overlay permission is
 * missing. The pill's button toggles mute through the foreground service, and a tap opens
 * MainActivity. Drags are clamped to the safe bounds and snap to the nearer side. The position is
 * stored as a side plus a vertical fraction, which is applied again after a configuration change.
 * hiddenWithOverlay builds that state, and windows picks the pills out of the window manager.
 */
package com.tallarel.x0413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /** Audio running, the overlay setting on with its permission, and the app sent to the back. */
    static DartSide hiddenWithOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        DartSide dart = VoiceRoomAudioTest.running();
        dart.activity.getPrefs().edit().putBoolean("settings.voiceRoomOverlayEnabled", true).commit();
        dart.controller.pause().stop();
        // deliver runs the service starts the app queued on going to the back, and that is what
        // creates dart.overlay.
        dart.deliver();
        return dart;
    }

    /** The overlay windows; the activity's own window is left out. */
    static List<View> windows(VoiceRoomOverlayService service) {
        ShadowWindowManagerImpl shadow = Shadow.extract(service.getSystemService(WindowManager.class));
        List<View> pills = new ArrayList<>();
        for (View view : shadow.getViews()) {
            // Pills are found by the content description the pill sets, which the activity's own
            // window does not have.
            if ("返回语音房".contentEquals(String.valueOf(view.getContentDescription()))) {
                pills.add(view);
            }
        }
        return pills;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event at the given view coordinates and dispatches it straight
        // to the pill.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void overlayStopsAtOnceWithoutAudioOrPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        new DartSide(new Intent(Intent.ACTION_MAIN));
        // With no audio running, the service stops itself at once.
        ServiceController<VoiceRoomOverlayService> overlay = Robolectric.buildService(VoiceRoomOverlayService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        // running is set directly, so only the missing permission is left to stop the second
        // service, and it adds no window.
        VoiceRoomForegroundService.running = true;
        ShadowSettings.setCanDrawOverlays(false);
        overlay = Robolectric.buildService(VoiceRoomOverlayService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
        assertTrue(windows(overlay.get()).isEmpty());
    }

    @Test
    public void pillShowsTheMuteStateAndItsButtonTogglesMute() {
        DartSide dart = hiddenWithOverlay();
        T0.h_2 events = dart.listen();
        // Events replayed when listening starts are dropped, so the first event left is the one
        // the toggle sends.
        events.events.clear();
        ViewGroup pill = (ViewGroup) windows(dart.overlay.get()).get(0);
        assertEquals(1, windows(dart.overlay.get()).size());
        // The pill's second child is its mute button.
        View button = pill.getChildAt(1);
        assertEquals("静音", button.getContentDescription());
        button.performClick();
        // The button does not mute by itself. It starts the foreground service with toggle_mute,
        // and the playback event and the new label come only after deliver.
        Intent toggle = VoiceRoomAudioTest.app(dart).peekNextStartedService();
        assertTrue(toggle.getBooleanExtra("toggle_mute", false));
        dart.deliver();
        assertEquals(Map.of("type", "playback", "muted", true, "reason", "overlay-toggle", "muteMicrophone", false), events.events.get(0));
        // There is still one pill after the toggle, so the existing window is updated instead of a
        // new one being added.
        assertEquals(1, windows(dart.overlay.get()).size());
        assertEquals("恢复声音", button.getContentDescription());
    }

    @Test
    public void tapOnThePillOpensTheApp() {
        DartSide dart = hiddenWithOverlay();
        View pill = windows(dart.overlay.get()).get(0);
        // A one-pixel move between down and up still counts as a tap. MainActivity is started with
        // NEW_TASK because the start comes from a service.
        touch(pill, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pill, MotionEvent.ACTION_UP, 101, 101);
        Intent open = shadowOf(dart.activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void dragMovesInsideTheSafeBoundsAndSnapsToTheNearerEdge() {
        DartSide dart = hiddenWithOverlay();
        VoiceRoomOverlayService service = dart.overlay.get();
        View pill = windows(service).get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) pill.getLayoutParams();
        android.graphics.Rect safe = service.getSafeBounds(pill, service.getSystemService(WindowManager.class));
        // Restored from the defaults: the right edge, 18% of the way down.
        assertEquals(safe.right - pill.getWidth(), params.x);
        int startY = params.y;
        touch(pill, MotionEvent.ACTION_DOWN, 200, 100);
        touch(pill, MotionEvent.ACTION_MOVE, 200, 102);
        // A two-pixel move is too small to start a drag, so the pill stays where it was.
        assertEquals(startY, params.y);
        // A far move is clamped. x stops at the left bound, while y follows the 50-pixel move from
        // 100 to 150 because it stays inside.
        touch(pill, MotionEvent.ACTION_MOVE, -5000, 150);
        assertEquals(safe.left, params.x);
        assertEquals(startY + 50, params.y);
        touch(pill, MotionEvent.ACTION_UP, -5000, 150);
        // Ending a drag does not open the app.
        assertNull(shadowOf(dart.activity.getApplication()).getNextStartedActivity());
        SharedPreferences position = service.getSharedPreferences("voice_room_overlay_position", 0);
        assertFalse(position.getBoolean("snapRight", true));
        // The stored fraction is the pill's top within the free height, (y - safe.top) /
        // (safe.bottom - height - safe.top). 0 is the top and 1 the bottom.
        float fraction = (float) (startY + 50 - safe.top) / (safe.bottom - pill.getHeight() - safe.top);
        assertEquals(fraction, position.getFloat("verticalFraction", -1), 0.001f);
        // A cancelled drag snaps too, here to the right.
        touch(pill, MotionEvent.ACTION_DOWN, 0, 0);
        // Dragging far down and right clamps y to the bottom bound. The cancel below then snaps
        // right with a fraction of 1.
        touch(pill, MotionEvent.ACTION_MOVE, 5000, 5000);
        assertEquals(safe.bottom - pill.getHeight(), params.y);
        touch(pill, MotionEvent.ACTION_CANCEL, 5000, 5000);
        assertTrue(position.getBoolean("snapRight", false));
        assertEquals(1f, position.getFloat("verticalFraction", -1), 0.001f);
    }

    @Test
    public void savedPositionIsRestoredAfterAConfigurationChange() {
        DartSide dart = hiddenWithOverlay();
        VoiceRoomOverlayService service = dart.overlay.get();
        View pill = windows(service).get(0);
        // A stored position of the left side at half height is applied when the configuration
        // changes.
        service.getSharedPreferences("voice_room_overlay_position", 0).edit().putBoolean("snapRight", false).putFloat("verticalFraction", 0.5f).commit();
        service.onConfigurationChanged(new Configuration(service.getResources().getConfiguration()));
        DartSide.idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) pill.getLayoutParams();
        android.graphics.Rect safe = service.getSafeBounds(pill, service.getSystemService(WindowManager.class));
        assertEquals(safe.left, params.x);
        // y is the top bound plus half of the free height, rounded to a whole pixel.
        assertEquals(safe.top + Math.round((safe.bottom - pill.getHeight() - safe.top) * 0.5f), params.y);
    }
}
