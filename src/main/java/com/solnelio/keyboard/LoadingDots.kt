package com.solnelio.keyboard

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout

/**
 * Three dots of one colour that bounce in a wave while the panel is waiting on
 * something. They respect "Remove animations" from the system, and are named
 * "Loading" for accessibility services.
 */
class LoadingDots(context: Context, colour: Int, sizeDp: Int = 5) : LinearLayout(context) {

  private val animators = mutableListOf<ValueAnimator>()

  init {
    orientation = HORIZONTAL
    gravity = Gravity.CENTER
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    contentDescription = "Loading"
    // Let the bouncing dots draw outside their own bounds.
    clipChildren = false
    clipToPadding = false
    // The top padding leaves room above the dots for their upward bounce.
    setPadding(0, dp(4), 0, dp(1))

    val size = dp(sizeDp)
    repeat(3) { i ->
      val dot = View(context)
      dot.background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(colour)
      }
      dot.alpha = 0.35f // at rest the dot is present but quiet, never empty
      addView(dot, LayoutParams(size, size).apply {
        // The gap is 0.8 of a dot, e.g. a 5dp dot gives a 4dp gap.
        if (i > 0) leftMargin = (size * 0.8f).toInt()
      })
    }
  }

  // True when the system animator duration scale is 0; a failed lookup means "animate".
  private fun still(): Boolean = try {
    Settings.Global.getFloat(
      context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
    ) == 0f
  } catch (_: Throwable) { false }

  // Animators start on attach and are cancelled on detach.
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Checked on every attach.
    if (still()) {
      // With animations off, the dots sit at a fixed middle brightness instead of resting at 0.35.
      repeat(childCount) { index -> getChildAt(index).alpha = 0.7f }
      return
    }
    val rise = dp(2).toFloat()
    repeat(childCount) { index ->
      val dot = getChildAt(index)
      // Each dot rises over 700ms and falls over 700ms. The start delays are 0, 160 and 320ms.
      val bounce = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 700
        startDelay = (index * 160).toLong() // staggered so the dots move as a wave
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener {
          val t = it.animatedValue as Float
          // t=0 gives alpha 0.35 at rest. t=1 gives full alpha, 2dp higher.
          dot.alpha = 0.35f + 0.65f * t
          dot.translationY = -rise * t
        }
      }
      // Kept so detach can cancel them. Infinite animators would otherwise keep running after the
      // view is gone.
      animators += bounce
      bounce.start()
    }
  }

  override fun onDetachedFromWindow() {
    animators.forEach { it.cancel() }
    // Cleared so a later attach starts from an empty list rather than adding to it.
    animators.clear()
    super.onDetachedFromWindow()
  }

  /**
   * toInt truncates, so fractional pixel sizes round down.
   */
  private fun dp(v: Int) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
