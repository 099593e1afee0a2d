/*
 * Shows and hides views with circular reveal, fade and slide animations. Most public calls first
 * check the view's visibility, so a repeat call on a view already in the target state does
 * nothing. A show sets the visibility at once. A hide sets the final visibility, or removes the
 * view, in a private listener when its animation ends. fadeOut marks a running fade in the view's
 * tag, which blocks a second fade until the first ends.
 */
package app.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.miberen.mapapp.AppResources2

/**
 * Helper to animate Android-View objects.
 *
 */
object ViewAnimator2 {

    fun hideWithReveal(v: View) {
        // Only a VISIBLE view is animated. An INVISIBLE or GONE view returns at once.
        if (v.visibility != View.VISIBLE) return
        hideCircular(v)
    }

    fun showWithReveal(v: View) {
        if (v.visibility == View.VISIBLE) return
        showCircular(v)
    }

    private fun hideCircular(view: View) {
        val cx = (view.left + view.right) / 2
        val cy = (view.top + view.bottom) / 2
        // The circle shrinks from a radius equal to the view's width down to zero, e.g. from 200
        // to 0 for a view 200 pixels wide.
        val initialRadius = view.width.toFloat()
        val endRadius = 0f

        val anim = ViewAnimationUtils.createCircularReveal(
            view, cx, cy, initialRadius, endRadius
        )

        // The view stays visible while the circle shrinks and becomes INVISIBLE only in the end
        // listener, so it keeps its layout space.
        anim.addListener(HideOnEnd(view))

        anim.start()
    }

    private fun showCircular(view: View) {
        // A view not attached to a window is left hidden with no animation.
        if (!view.isAttachedToWindow) return

        try {
            val cx = (view.left + view.right) / 2
            val cy = (view.top + view.bottom) / 2
            // The larger side is the end radius, e.g. 500 for a 300 by 500 view.
            val endRadius = Math.max(view.width, view.height).toFloat()
            val startRadius = 0f

            val anim = ViewAnimationUtils.createCircularReveal(
                view, cx, cy, startRadius, endRadius
            )
            // Visibility is set before the start so the growing circle is drawn from its first
            // frame.
            view.visibility = View.VISIBLE

            anim.start()
        } catch (e: Exception) {
            // Any failure is logged and swallowed. Depending on where it happened, the view may
            // stay hidden.
            AppLog.logErrorTagged(e)
        }
    }

    private class HideOnEnd(private val view: View) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            view.visibility = View.INVISIBLE
        }
    }

    fun fadeIn(context: Context?, v: View) {
        if (context == null || v.visibility == View.VISIBLE) return

        val fadeInAnimation = AnimationUtils.loadAnimation(context, AppResources2.AnimRes.fade_in)
        v.startAnimation(fadeInAnimation)
        // Visibility is set right after the start, so the view is shown at once while the fade-in
        // runs.
        v.visibility = View.VISIBLE
    }

    fun fadeOutAndRemove(context: Context?, parent: ViewGroup, v: View) {
        if (context == null) return

        val fadeOutAnimation = AnimationUtils.loadAnimation(context, AppResources2.AnimRes.fade_out)
        val l = RemoveOnEnd(v, parent)
        fadeOutAnimation.setAnimationListener(l)
        v.startAnimation(fadeOutAnimation)
    }

    fun fadeOut(context: Context?, view: View?, cb: ((Boolean) -> Unit)? = null): Boolean {
        if (context == null || view == null) return false

        // The fade is skipped and false is returned when the view is already GONE, or when it is
        // not shown on screen. In that second case the view is set to GONE without animating.
        if (view.visibility == View.GONE) return false
        if (!view.isShown) {
            view.visibility = View.GONE
            return false
        }
        // The tag marks a fade in progress, so a second call returns false until FadeOutEnd clears
        // the tag.
        if (view.tag == "inFadeOut") return false
        view.tag = "inFadeOut"

        val fadeOutAnimation = AnimationUtils.loadAnimation(context, AppResources2.AnimRes.fade_out)
        val l = FadeOutEnd(view, cb)
        fadeOutAnimation.setAnimationListener(l)
        view.startAnimation(fadeOutAnimation)
        // true means a fade was started. The callback, if given, receives true when the fade ends.
        return true
    }

    fun loadAnimation(ctx: Context, id: Int): Animation = AnimationUtils.loadAnimation(ctx, id)

    fun slideIn(ctx: Context, v: View, positoinInfo: Side) {
        // An already visible view is not animated again.
        if (v.visibility == View.VISIBLE) {
            v.visibility = View.VISIBLE // make sure the visibility is set to correct state!!
            return
        }

        val id = when (positoinInfo) {
            Side.Left -> AppResources2.AnimRes.slide_in_left
            Side.Right -> AppResources2.AnimRes.slide_in_right
            Side.Top -> AppResources2.AnimRes.slide_in_top
            Side.Bottom -> AppResources2.AnimRes.slide_in_bottom
        }

        v.startAnimation(AnimationUtils.loadAnimation(ctx, id))
        v.visibility = View.VISIBLE
    }

    fun slideOut(ctx: Context, v: View, positoinInfo: Side) {
        // A view not shown on screen is set to GONE at once and gets no slide.
        if (!v.isShown) {
            v.visibility = View.GONE
            return
        }

        val id = when (positoinInfo) {
            Side.Left -> AppResources2.AnimRes.slide_out_left
            Side.Right -> AppResources2.AnimRes.slide_out_right
            Side.Top -> AppResources2.AnimRes.slide_out_top
            Side.Bottom -> AppResources2.AnimRes.slide_out_bottom
        }

        val a = AnimationUtils.loadAnimation(ctx, id)
        a.setAnimationListener(HideAfterAnimation(v))
        v.startAnimation(a)
    }

    /** View side. */
    enum class Side {
        Top, Bottom, Left, Right
    }

    /**
     * Hide view after slide out animation.
     */
    private class HideAfterAnimation(private val v: View) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
        }

        override fun onAnimationEnd(animation: Animation) {
            v.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation) {
        }
    }

    /**
     * Hide the view and call the callback (if set) after fade out animation.
     */
    private class FadeOutEnd(private val view: View, private val cb: ((Boolean) -> Unit)?) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            // The tag is cleared first so fadeOut can run again on this view.
            view.tag = null
            view.visibility = View.GONE
            cb?.invoke(true)
        }

        override fun onAnimationRepeat(animation: Animation) {

        }
    }

    /**
     * Hide and remove the view from the backing [ViewGroup] after fade out animation.
     */
    private class RemoveOnEnd(private val view: View, private val group: ViewGroup) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
            // The view is detached from the group given to fadeOutAndRemove only after the fade
            // ends.
            group.removeView(view)
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }
}
