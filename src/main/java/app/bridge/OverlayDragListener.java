/*
 * Touch handler that lets the overlay window be dragged. A down event records the raw pointer
 * position and the window position. Moves beyond the touch slop switch to dragging and move the
 * window, clamped inside the bounds from getSafeBounds. An up event snaps and saves the position
 * after a drag, or counts as a click otherwise, and a cancel snaps only after a drag. The start
 * values live in Ref holders supplied by the service, and every event returns true so the view
 * keeps receiving the gesture.
 */
package app.bridge;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import com.tallarel.x0413.VoiceRoomOverlayService;

public final class OverlayDragListener implements View.OnTouchListener {
    /**
     * These hold the raw screen coordinates of the last down event.
     */
    public final Ref.FloatRef downX;
    public final Ref.FloatRef downY;
    /**
     * These hold the window position at the last down event, which moves are added to.
     */
    public final Ref.IntRef startParamX;
    public final WindowManager.LayoutParams params;
    public final Ref.IntRef startParamY;
    /**
     * This is set once the slop is passed and reset on each down event.
     */
    public final Ref.BooleanRef dragging;
    public final float touchSlop;
    public final VoiceRoomOverlayService service;
    public final WindowManager windowManager;

    public OverlayDragListener(Ref.FloatRef floatRef, Ref.FloatRef floatRef2, Ref.IntRef intRef, WindowManager.LayoutParams layoutParams, Ref.IntRef intRef2, Ref.BooleanRef booleanRef, float f, VoiceRoomOverlayService voiceRoomOverlayService, WindowManager windowManager2) {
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
        int actionMasked = motionEvent.getActionMasked();
        WindowManager.LayoutParams layoutParams = this.params;
        // Action codes follow MotionEvent: 0 is down, 1 is up, 2 is move and 3 is cancel.
        if (actionMasked == 0) {
            this.downX.element = motionEvent.getRawX();
            this.downY.element = motionEvent.getRawY();
            this.startParamX.element = layoutParams.x;
            this.startParamY.element = layoutParams.y;
            this.dragging.element = false;
            return true;
        }
        VoiceRoomOverlayService voiceRoomOverlayService = this.service;
        WindowManager windowManager = this.windowManager;
        if (actionMasked == 1) {
            if (this.dragging.element) {
                Intrinsics.checkNotNull(view);
                voiceRoomOverlayService.snapToEdgeAndSave(view, layoutParams, windowManager);
                return true;
            }
            // A tap with no drag fires the view's click listener instead of moving it.
            view.performClick();
            return true;
        } else if (actionMasked != 2) {
            if (actionMasked != 3) {
                // Other actions, such as extra pointers, are consumed without effect.
                return true;
            }
            if (this.dragging.element) {
                Intrinsics.checkNotNull(view);
                voiceRoomOverlayService.snapToEdgeAndSave(view, layoutParams, windowManager);
                return true;
            }
            return true;
        } else {
            float rawX = motionEvent.getRawX() - this.downX.element;
            float rawY = motionEvent.getRawY() - this.downY.element;
            // Dragging starts once the pointer has moved past the touch slop.
            if (!this.dragging.element) {
                float f = this.touchSlop;
                // Squared distances avoid a square root. With a slop of 8 and a move of (5, 7), 25
                // + 49 = 74 is at least 64, so dragging starts.
                if (rawY * rawY + rawX * rawX >= f * f) {
                    this.dragging.element = true;
                }
            }
            if (this.dragging.element) {
                Intrinsics.checkNotNull(view);
                Rect access$getSafeBounds = voiceRoomOverlayService.getSafeBounds(view, windowManager);
                int round = MathKt.roundToInt(rawX) + this.startParamX.element;
                int width = view.getWidth();
                // The maximum x is right minus width. If the view is wider than the bounds, the
                // maximum is raised to left so coerceIn gets a valid range and x pins to left. For
                // example, left 0, right 1080 and width 200 allow x from 0 to 880, so a start of 0
                // plus a move of 950 gives 880.
                int i2 = access$getSafeBounds.right - width;
                int i3 = access$getSafeBounds.left;
                if (i2 < i3) {
                    i2 = i3;
                }
                layoutParams.x = RangesKt.coerceIn(round, i3, i2);
                int round2 = MathKt.roundToInt(rawY) + this.startParamY.element;
                int height = view.getHeight();
                // The same clamp applies vertically, between top and bottom minus height.
                int i4 = access$getSafeBounds.bottom - height;
                int i5 = access$getSafeBounds.top;
                if (i4 < i5) {
                    i4 = i5;
                }
                layoutParams.y = RangesKt.coerceIn(round2, i5, i4);
                try {
                    // A failed layout update is ignored, and the next move tries again.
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
