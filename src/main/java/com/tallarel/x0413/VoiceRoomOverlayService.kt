/*
 * Keeps a small draggable pill floating over other apps, holding an icon and a mute button, but
 * only while VoiceRoomForegroundService.running is true and overlay permission is granted.
 * onStartCommand builds the view and window params once and adds them to the WindowManager; later
 * starts only refresh the button from the "playback_muted" extra. The touch listener moves the
 * window once a touch passes the slop, and on release snapToEdgeAndSave pins it to the nearer side
 * of getSafeBounds and stores the side and vertical fraction in SharedPreferences. restorePosition
 * reads them back after the first layout and after configuration changes, so the pill keeps its
 * relative spot when the screen size changes.
 */
package com.tallarel.x0413

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import app.bridge.OverlayClickListener
import app.bridge.OverlayDragListener
import app.bridge.ServiceBinder
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class VoiceRoomOverlayService : Service() {

    private val binder = ServiceBinder()

    /**
     * windowManager, overlayView and overlayParams are assigned together only after addView
     * succeeds, and all four view fields are cleared in onDestroy; restorePosition returns early
     * while any of them is null.
     */
    private var windowManager: WindowManager? = null
    private var overlayView: LinearLayout? = null
    private var overlayParams: WindowManager.LayoutParams? = null
    /**
     * Assigned as soon as the button is built; updateToggleButton does nothing while it is null.
     */
    private var toggleButton: ImageButton? = null
    /**
     * Starts false and keeps its previous value when a start intent lacks the "playback_muted"
     * extra.
     */
    private var playbackMuted = false

    companion object {
        /**
         * Not focusable, so key and text input stay with the app underneath; no layout limits, so
         * x and y are not held inside the screen by the system, which is why every move is clamped
         * to getSafeBounds by this class.
         */
        const val DEFAULT_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS

        /**
         * Rounds to the nearest pixel: 7 dp at density 2.75 is 19.25, giving 19.
         */
        fun dpToPx(density: Float, dp: Int) = (dp * density).roundToInt()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val view = overlayView ?: return
        // Posting defers the move until the view has been laid out for the new configuration, so
        // its size and the window metrics reflect the new screen.
        view.post(::restorePosition)
    }

    override fun onDestroy() {
        // removeView can throw if the view is already detached; the exception is dropped so
        // teardown still clears the fields.
        overlayView?.let { view ->
            try { windowManager?.removeView(view) } catch (_: RuntimeException) {}
        }
        overlayView = null
        overlayParams = null
        windowManager = null
        toggleButton = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY on both early exits means the system will not recreate the service
        // after it stops itself.
        if (!VoiceRoomForegroundService.running) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val sdk = Build.VERSION.SDK_INT
        // Without this permission addView would fail, so the service stops before building
        // anything.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        if (intent != null && intent.hasExtra("playback_muted")) {
            playbackMuted = intent.getBooleanExtra("playback_muted", false)
        }

        // The view is built at most once per service instance; repeated starts reuse it.
        if (overlayView == null) {
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            val density = resources.displayMetrics.density
            val iconView = ImageView(this).apply {
                setImageResource(R.drawable.ic_launcher_foreground)
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = "语音房 logo"
            }
            val mutePill = ImageButton(this).apply {
                imageTintList = ColorStateList.valueOf(Color.WHITE)
                scaleType = ImageView.ScaleType.CENTER
                setPadding(dpToPx(density, 7), dpToPx(density, 7), dpToPx(density, 7), dpToPx(density, 7))
                setOnClickListener(OverlayClickListener(this@VoiceRoomOverlayService, 0))
            }
            toggleButton = mutePill
            val view = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(density, 7), dpToPx(density, 5), dpToPx(density, 7), dpToPx(density, 5))
                background = GradientDrawable().apply {
                    setColor(Color.rgb(250, 252, 251))
                    setStroke(dpToPx(density, 1), Color.rgb(207, 222, 216))
                    cornerRadius = 8 * density
                }
                elevation = 8 * density
                isClickable = true
                contentDescription = "返回语音房"
            }

            // Width adds up to the 88 dp window: 7 + 32 + 8 + 34 + 7.
            val iconSize = dpToPx(density, 32)
            view.addView(
                iconView,
                LinearLayout.LayoutParams(iconSize, iconSize).apply {
                    marginEnd = dpToPx(density, 8)
                },
            )
            view.addView(
                mutePill,
                LinearLayout.LayoutParams(dpToPx(density, 34), dpToPx(density, 34)),
            )
            view.setOnClickListener(OverlayClickListener(this, 1))

            // From API 26 overlay windows must use TYPE_APPLICATION_OVERLAY; earlier versions use
            // TYPE_PHONE.
            val type = if (sdk >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            val params = WindowManager.LayoutParams(
                dpToPx(density, 88),
                dpToPx(density, 50),
                type,
                DEFAULT_FLAGS,
                PixelFormat.TRANSLUCENT,
            ).apply {
                // TOP|LEFT makes x and y plain pixel offsets from the top-left corner, the same
                // coordinates getSafeBounds returns.
                gravity = Gravity.TOP or Gravity.LEFT
                x = 0
                y = 0
            }
            val touchSlop = ViewConfiguration.get(this).scaledTouchSlop.toFloat()
            view.setOnTouchListener(OverlayDragListener(Ref.FloatRef(), Ref.FloatRef(), Ref.IntRef(), params, Ref.IntRef(), Ref.BooleanRef(), touchSlop, this, wm))

            try {
                // addView can throw, for instance if overlay permission is revoked between the
                // check and here; the service then stops.
                wm.addView(view, params)
                windowManager = wm
                overlayView = view
                overlayParams = params
                // layout() has not run yet so view.width is still 0 – post to next frame
                view.post(::restorePosition)
            } catch (_: RuntimeException) {
                stopSelf()
            }
        } else {
            updateToggleButton()
        }
        // Applies the current playbackMuted state to the button on every start.
        updateToggleButton()
        return START_NOT_STICKY
    }

    // ── Shared position helpers ──────────────────────────────────────────────

    fun getSafeBounds(view: View, wm: WindowManager): Rect {
        // On API 30 and later, system bar and cutout insets are read ignoring visibility, so
        // hidden bars still count; older versions use the display's real size and the view's root
        // insets, or none when the view is not yet attached.
        val screenBounds: Rect
        val cutoutInsets: Rect
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = wm.currentWindowMetrics
            screenBounds = Rect(metrics.bounds)
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
            )
            cutoutInsets = Rect(insets.left, insets.top, insets.right, insets.bottom)
        } else {
            val display = wm.defaultDisplay
            val size = Point()
            display.getRealSize(size)
            screenBounds = Rect(0, 0, size.x, size.y)
            val wi = view.rootWindowInsets
            cutoutInsets = if (wi == null) {
                Rect()
            } else {
                Rect(
                    wi.systemWindowInsetLeft,
                    wi.systemWindowInsetTop,
                    wi.systemWindowInsetRight,
                    wi.systemWindowInsetBottom,
                )
            }
        }

        // The returned rect bounds the whole pill, so callers subtract its size. At density 3 the
        // padding is 36 px, so a 1080 px wide screen with no side insets gives x from 36 to 1044.
        val safePadding = (12 * resources.displayMetrics.density).roundToInt()
        val minX = screenBounds.left + cutoutInsets.left + safePadding
        val minY = screenBounds.top + cutoutInsets.top + safePadding
        // coerceAtLeast keeps the rect from inverting when insets plus padding exceed the screen.
        val maxX = (screenBounds.right - cutoutInsets.right - safePadding).coerceAtLeast(minX)
        val maxY = (screenBounds.bottom - cutoutInsets.bottom - safePadding).coerceAtLeast(minY)
        return Rect(minX, minY, maxX, maxY)
    }

    /**
     * Read the saved edge + vertical fraction and apply them via updateViewLayout().
     */
    fun restorePosition() {
        val view   = overlayView  ?: return
        val params = overlayParams ?: return
        val wm     = windowManager ?: return
        val safe   = getSafeBounds(view, wm)

        val prefs       = getSharedPreferences("voice_room_overlay_position", Context.MODE_PRIVATE)
        val snapRight   = prefs.getBoolean("snapRight", true)
        // Defaults put the pill at the right edge, 18% of the way down; the fraction is clamped in
        // case a stored value is out of range.
        val verticalFrac = prefs.getFloat("verticalFraction", 0.18f).coerceIn(0f, 1f)

        val minX = safe.left
        // Subtracting the view size keeps the whole pill inside the safe area: safe x 36..1044 and
        // width 242 give maxX 802; safe y 100..2000, height 138 and fraction 0.18 give y = 100 +
        // round(1762 × 0.18) = 417.
        val maxX = (safe.right  - view.width) .coerceAtLeast(minX)
        val minY = safe.top
        val maxY = (safe.bottom - view.height).coerceAtLeast(minY)

        params.x = if (snapRight) maxX else minX
        params.y = minY + ((maxY - minY) * verticalFrac).roundToInt()

        try { wm.updateViewLayout(view, params) } catch (_: RuntimeException) {}
    }

    /**
     * After a drag: snap to nearer left/right edge, save which edge + Y fraction.
     */
    fun snapToEdgeAndSave(view: View, params: WindowManager.LayoutParams, wm: WindowManager) {
        val safe = getSafeBounds(view, wm)
        val minX = safe.left
        val maxX = (safe.right  - view.width) .coerceAtLeast(minX)
        val minY = safe.top
        val maxY = (safe.bottom - view.height).coerceAtLeast(minY)

        // Compares the pill's centre with the safe area's centre: x 300, width 242 gives 421,
        // below 540 for 36..1044, so it snaps left.
        val isRightSide = params.x + view.width / 2 >= safe.centerX()
        params.x = if (isRightSide) maxX else minX
        params.y = params.y.coerceIn(minY, maxY)
        try { wm.updateViewLayout(view, params) } catch (_: RuntimeException) {}

        val rangeY = maxY - minY
        // rangeY is 0 when the pill is as tall as the safe area or taller; the fraction is then 0,
        // avoiding a division by zero.
        val fraction = if (rangeY == 0) 0f else (params.y - minY).toFloat() / rangeY
        // Same file and keys as restorePosition reads; apply() writes asynchronously.
        getSharedPreferences("voice_room_overlay_position", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("snapRight", isRightSide)
            .putFloat("verticalFraction", fraction)
            .apply()
    }

    // ── UI helpers ───────────────────────────────────────────────────────────

    private fun updateToggleButton() {
        // Icon, description and background colour all switch on playbackMuted, and a fresh
        // background drawable is built each call.
        val button = toggleButton ?: return
        button.setImageResource(
            if (playbackMuted) android.R.drawable.ic_lock_silent_mode_off else android.R.drawable.ic_lock_silent_mode,
        )
        button.contentDescription = if (playbackMuted) "恢复声音" else "静音"
        button.background = GradientDrawable().apply {
            setColor(if (playbackMuted) Color.rgb(191, 111, 28) else Color.rgb(10, 122, 91))
            cornerRadius = 8 * button.resources.displayMetrics.density
        }
    }

}
