/*
 * Button that fades itself in or out with an alpha animation lasting a resource-defined duration;
 * hide and show do nothing when already in that visibility.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.appcompat.widget.AppCompatButton
import res.AnimRes2

/**
 * Custom [Button] that can fade itself in and out
 */
class FadeButton(ctx: Context, attr: AttributeSet?) : AppCompatButton(ctx, attr) {

    private val fadeDuration = resources.getInteger(AnimRes2.fadeDuration).toLong()

    /**
     * Visibility changes right after the animation starts, not when it ends.
     */
    private fun animateTo(newVisibility: Int, fromAlpha: Float, toAlpha: Float) {
        val aAnim: Animation = AlphaAnimation(fromAlpha, toAlpha)
        aAnim.duration = fadeDuration
        startAnimation(aAnim)
        visibility = newVisibility
    }

    fun hide() {
        if (visibility == GONE) return
        animateTo(GONE, 1f, 0f)
    }

    fun show() {
        if (visibility == VISIBLE) return
        animateTo(VISIBLE, 0f, 1f)
    }
}
