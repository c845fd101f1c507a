package app.bridge;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.tallarel.x0413.VoiceRoomOverlayService;

/**
 * Moves the overlay window with the finger and keeps it inside the service's safe bounds. A touch
 * that never passes the slop counts as a click.
 */
public final class OverlayDragListener implements View.OnTouchListener {
    public final p1.m_2 downX;
    public final p1.m_2 downY;
    public final p1.n_2 startParamX;
    public final WindowManager.LayoutParams params;
    public final p1.n_2 startParamY;
    public final p1.l_2 dragging;
    public final float touchSlop;
    public final VoiceRoomOverlayService service;
    public final WindowManager windowManager;

    public OverlayDragListener(p1.m_2 floatRef, p1.m_2 floatRef2, p1.n_2 intRef, WindowManager.LayoutParams layoutParams, p1.n_2 intRef2, p1.l_2 booleanRef, float f, VoiceRoomOverlayService voiceRoomOverlayService, WindowManager windowManager2) {
        this.downX = floatRef;
        this.downY = floatRef2;
        this.startParamX = intRef;
        this.params = layoutParams;
        this.startParamY = intRef2;
        this.dragging = booleanRef;
        this.touchSlop = f;
        this.service = voiceRoomOverlayService;
        this.windowManager = windowManager2;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int i = VoiceRoomOverlayService.DEFAULT_FLAGS;
        int actionMasked = motionEvent.getActionMasked();
        p1.m_2 floatRef = this.downX;
        p1.m_2 floatRef2 = this.downY;
        p1.n_2 intRef = this.startParamX;
        WindowManager.LayoutParams layoutParams = this.params;
        p1.n_2 intRef2 = this.startParamY;
        p1.l_2 booleanRef = this.dragging;
        // On down (0), the raw pointer and window position are saved; every later move is measured
        // from them.
        if (actionMasked == 0) {
            floatRef.f = motionEvent.getRawX();
            floatRef2.f = motionEvent.getRawY();
            intRef.f = layoutParams.x;
            intRef2.f = layoutParams.y;
            booleanRef.f = false;
            return true;
        }
        VoiceRoomOverlayService voiceRoomOverlayService = this.service;
        WindowManager windowManager = this.windowManager;
        // On up (1), a drag ends by snapping to an edge and saving; otherwise the touch becomes a
        // click.
        if (actionMasked == 1) {
            if (booleanRef.f) {
                p1.g_2.b(view);
                voiceRoomOverlayService.snapToEdgeAndSave(view, layoutParams, windowManager);
                return true;
            }
            view.performClick();
            return true;
        } else if (actionMasked != 2) {
            // Cancel (3) snaps only after a drag and never clicks. Other actions are consumed
            // unchanged.
            if (actionMasked != 3) {
                return true;
            }
            if (booleanRef.f) {
                p1.g_2.b(view);
                voiceRoomOverlayService.snapToEdgeAndSave(view, layoutParams, windowManager);
                return true;
            }
            return true;
        } else {
            // These are offsets from the down point in raw screen pixels.
            float rawX = motionEvent.getRawX() - floatRef.f;
            float rawY = motionEvent.getRawY() - floatRef2.f;
            // Dragging starts once the pointer has moved past the touch slop.
            if (!booleanRef.f) {
                float f = this.touchSlop;
                // Comparing squares avoids a square root. With a slop of 8, the threshold is 64,
                // so a move of (6, 6) gives 72 and starts a drag.
                if (rawY * rawY + rawX * rawX >= f * f) {
                    booleanRef.f = true;
                }
            }
            if (booleanRef.f) {
                p1.g_2.b(view);
                Rect access$getSafeBounds = voiceRoomOverlayService.getSafeBounds(view, windowManager);
                int round = a.a_2.N(rawX) + intRef.f;
                int width = view.getWidth();
                int i2 = access$getSafeBounds.right - width;
                int i3 = access$getSafeBounds.left;
                // If the view is wider than the bounds, the upper limit is raised to left so the
                // range never has max below min. For example, left 0, right 100 and width 150 give
                // -50, which becomes 0.
                if (i2 < i3) {
                    i2 = i3;
                }
                layoutParams.x = R1.g_2.e(round, i3, i2);
                int round2 = a.a_2.N(rawY) + intRef2.f;
                int height = view.getHeight();
                int i4 = access$getSafeBounds.bottom - height;
                int i5 = access$getSafeBounds.top;
                if (i4 < i5) {
                    i4 = i5;
                }
                layoutParams.y = R1.g_2.e(round2, i5, i4);
                // A failed layout update is ignored, and the event is still consumed.
                try {
                    windowManager.updateViewLayout(view, layoutParams);
                    return true;
                } catch (RuntimeException unused) {
                    return true;
                }
            } else {
                return true;
            }
        }
    }
}
