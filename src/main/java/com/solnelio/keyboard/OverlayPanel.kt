/*
 * Shows a ScripturePanel in its own WindowManager window, either as a bottom sheet or as a
 * floating card, and serves as that panel's host for inserting text. show() adds the window once;
 * later calls only reshape it through place(). Both paths set geometry through applyGeometry,
 * which also sets the shared floating flag that the insets listener, the outline and hide() all
 * read. insert() passes text to put: on success it schedules a hide on the main-thread handler,
 * and on failure it copies the text to the clipboard.
 */
package com.solnelio.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout

/**
 * put reports whether the text was placed; windowType is passed unchanged into the window's
 * LayoutParams.
 */
class OverlayPanel(
    private val context: Context,
    private val windowType: Int,
    override val drivesQuery: Boolean = false,
    private val put: (String) -> Boolean
) : ScripturePanel.Host {

    override val closeKind: String = "close"
    override val offersBackspace: Boolean = false

    private val ui = Handler(Looper.getMainLooper())
    private val windows = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager

    private var frame: FrameLayout? = null
    private var panel: ScripturePanel? = null
    /**
     * Written only by applyGeometry, so it always reflects the most recently applied geometry.
     */
    private var floating = false

    /**
     * True from a successful addView until hide() starts, not until the window is actually
     * removed.
     */
    val showing: Boolean get() = frame != null

    // The presented panel, if any.
    fun view(): View? = panel

    // Present as a bottom-sheet window, or — when `aboveY` is set — a floating
    // card raised that far above the bottom of the screen.
    fun show(
        cover: Int? = null,
        aboveY: Int? = null,
        configure: (ScripturePanel) -> Unit = {}
    ) {
        // Without a WindowManager, show does nothing and configure is never called.
        val windows = windows ?: return
        // When already showing, the existing panel is reused; callbacks already posted to ui stay
        // queued on this path.
        panel?.let { existing ->
            frame?.let {
                place(it, cover, aboveY)
                configure(existing)
                return
            }
        }
        // A new window: a hide still pending from the last insert must not close it.
        ui.removeCallbacksAndMessages(null)

        val p = ScripturePanel(context, this)
        // The panel keeps a fixed 328dp height at the bottom, and the surface can grow taller
        // through minimumHeight.
        val surface = FrameLayout(context).apply {
            elevation = dp(16).toFloat()
            clipToOutline = true
            addView(p, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(328), Gravity.BOTTOM))
            setOnApplyWindowInsetsListener { v, insets ->
                // Floating cards sit well above the nav bar — don't double-pad.
                v.setPadding(0, 0, 0, if (floating) 0 else insets.systemWindowInsetBottom)
                insets
            }
            (p.background as? ColorDrawable)?.color?.let { setBackgroundColor(it) }
        }

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            windowType,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        applyGeometry(surface, params, cover, aboveY)
        val added = runCatching { windows.addView(surface, params) }
        // On failure the panel is disposed and frame and panel stay null, so showing remains
        // false.
        if (added.isFailure) { p.dispose(); return }
        frame = surface
        panel = p

        if (floating) {
            // A small card rising into place — not a sheet sliding up.
            surface.alpha = 0f; surface.scaleX = 0.96f; surface.scaleY = 0.96f
            surface.translationY = dp(16).toFloat()
            surface.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
                .setDuration(260).setInterpolator(OvershootInterpolator(1.1f)).start()
        } else {
            // The sheet starts 368dp down, which is 40dp more than the panel's height, so it
            // begins fully off-screen.
            surface.translationY = dp(368).toFloat()
            surface.animate().translationY(0f).setDuration(320)
                .setInterpolator(DecelerateInterpolator(2f)).start()
        }
        configure(p)
    }

    // Shape the surface for a floating vs full present (single source of truth,
    // shared by first present and re-presents). Floating = card raised by
    // `aboveY`; full = bottom sheet, grown to at least `cover` when taller.
    private fun applyGeometry(
        surface: FrameLayout,
        params: WindowManager.LayoutParams,
        cover: Int?,
        aboveY: Int?
    ) {
        floating = aboveY != null
        surface.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Bottom sheet: only the top corners round. Floating card: all.
                if (floating) outline.setRoundRect(0, 0, view.width, view.height, dp(22).toFloat())
                else outline.setRoundRect(0, 0, view.width, view.height + dp(22), dp(22).toFloat())
            }
        }
        if (floating) {
            surface.minimumHeight = 0
            // With CENTER_HORIZONTAL gravity this leaves 8dp on each side; for example, 1080px at
            // density 2.75 gives dp(16) = 44, so the width is 1036px.
            params.width = context.resources.displayMetrics.widthPixels - dp(16)
            // With BOTTOM gravity, y lifts the window up from the screen's bottom edge.
            params.y = aboveY ?: 0
        } else {
            // A cover at or below dp(328) yields 0, which lets the panel's own height decide.
            surface.minimumHeight = if (cover != null && cover > dp(328)) cover else 0
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.y = 0
        }
        // Re-running the insets listener makes the bottom padding follow the new floating value.
        surface.requestApplyInsets()
        surface.invalidateOutline()
    }

    // Re-shape the presented window live. Only touch WindowManager when the
    // geometry truly changes.
    private fun place(surface: FrameLayout, cover: Int?, aboveY: Int?) {
        val params = surface.layoutParams as? WindowManager.LayoutParams ?: return
        fun sig() = Triple(params.width, params.y, surface.minimumHeight)
        val before = sig()
        applyGeometry(surface, params, cover, aboveY)
        // If width, y and minimumHeight are unchanged, WindowManager is skipped, but the outline
        // and insets were still refreshed.
        if (sig() == before) return
        runCatching { windows?.updateViewLayout(surface, params) }
    }

    fun hide() {
        val surface = frame ?: return
        val p = panel
        frame = null; panel = null
        // The exit animation follows the last geometry applied, not the one used when the window
        // was first shown.
        val animation = if (floating)
            surface.animate().alpha(0f).scaleX(0.96f).scaleY(0.96f).translationY(dp(12).toFloat())
        else surface.animate().translationY(surface.height.toFloat())
        animation
            .setDuration(200).setInterpolator(DecelerateInterpolator())
            .withEndAction {
                // The window is removed and the panel disposed only once the animation ends.
                runCatching { windows?.removeView(surface) }
                p?.dispose()
            }.start()
    }

    // ─── Host ──────────────────────────────────────────────────────────────

    override fun insert(text: String): Boolean {
        val placed = put(text)
        if (placed) {
            // The 700ms delay lets the panel linger briefly; a later show that creates a new
            // window clears this pending hide.
            ui.postDelayed({ hide() }, 700)
        } else {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            runCatching { cm?.setPrimaryClip(ClipData.newPlainText("Scripture", text)) }
            panel?.offer("Copied. Long-press where you're typing and choose Paste") { hide() }
        }
        // Returns true in both branches, even when put fails.
        return true
    }

    override fun close() = hide()

    /**
     * toInt truncates, so fractional pixel values round down.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics
    ).toInt()
}
