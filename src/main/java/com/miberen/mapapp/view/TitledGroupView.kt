/*
 * Builds a vertical layout from a header row and a content area, both inflated in init and added
 * in that order. Attributes set the title text, an optional header background color, whether
 * clicking the header toggles the content, and a layout inflated into the content area's ViewStub.
 * Toggling flips expanded, animates the content and switches the arrow's checked state. When
 * collapsing, CollapseAnimationListener hides the content once its animation ends.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.R.anim as AnimRes
import com.miberen.mapapp.R.id as IdRes
import com.miberen.mapapp.R.layout as LayoutRes
import com.miberen.mapapp.R.styleable as StyleableRes
import app.util.AppLog

/**
 * A view that groups content in a titled area.
 *
 */
class TitledGroupView(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    private lateinit var arrowIcon: ImageView
    /**
     * Starts true because the content is inflated visible; toggleExpanded flips it even when there
     * is no contentView.
     */
    private var expanded: Boolean = true
    /**
     * Stays null when no contentLayout attribute is given, and then collapsing and expanding do
     * nothing, not even to the arrow.
     */
    private var contentView: View? = null
    private var collapsible: Boolean = true
    private var titleBgColor = 0
    private var hasTitleBgColor = false
    /**
     * -1 means no content layout; it is also the default passed to getResourceId.
     */
    private var stubLayoutRes: Int = -1

    init {
        orientation = VERTICAL

        var titleStr: String? = null

        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, StyleableRes.TitledGroupView)
            if (a.hasValue(StyleableRes.TitledGroupView_title)) {
                titleStr = a.getString(StyleableRes.TitledGroupView_title)
            }

            if (a.hasValue(StyleableRes.TitledGroupView_contentLayout)) {
                stubLayoutRes = a.getResourceId(StyleableRes.TitledGroupView_contentLayout, -1)
            }

            if (a.hasValue(StyleableRes.TitledGroupView_collapsible)) {
                collapsible = a.getBoolean(StyleableRes.TitledGroupView_collapsible, true)
            }


            if (a.hasValue(StyleableRes.TitledGroupView_titleBackgroundColor)) {
                val color = a.getColor(StyleableRes.TitledGroupView_titleBackgroundColor, 0)
                // The color is only stored here and is applied when the header is inflated below,
                // so this must run before that inflate.
                setTitleBGColor(color)
            }
            a.recycle()
        }

        val layoutInflater = LayoutInflater.from(ctx)

        // Inflated with attachToRoot false and then added with addView, which makes the header the
        // first child.
        layoutInflater.inflate(LayoutRes.titled_group_header, this@TitledGroupView, false)
                .also { root ->
                    root.findViewById<ViewGroup>(IdRes.title_container).apply {

                        if (hasTitleBgColor) {
                            setBackgroundColor(titleBgColor)
                        }
                    }
                    root.findViewById<TextView>(IdRes.title).apply {
                        if (titleStr != null) {
                            text = titleStr
                        }
                    }

                    // A non-collapsible group gets no click listener, so it stays expanded.
                    if (collapsible) {
                        root.findViewById<ViewGroup>(IdRes.title_container).apply {
                            setOnClickListener { toggleExpanded() }
                        }
                    }
                    // arrowIcon is lateinit and is assigned here, before any click can reach
                    // collapseContent or expandContent.
                    arrowIcon = root.findViewById(IdRes.arrow)
                }
                .also { root -> this.addView(root) }

        layoutInflater.inflate(LayoutRes.titled_group_content, this@TitledGroupView, false)
                .also { root ->
                    if (stubLayoutRes != -1) {
                        // ViewStub.inflate replaces the stub with the given layout and returns the
                        // inflated view, which becomes contentView.
                        contentView = root.findViewById<ViewStub>(IdRes.content_stub).apply {
                            setLayoutResource(stubLayoutRes)
                        }.inflate()
                    }
                }.also { root -> this.addView(root) }
    }

    private fun collapseContent(ctx: Context) {
        contentView?.apply {
            // Content that isn't on screen is hidden at once, with no animation. Otherwise the
            // collapse animation runs, and the listener hides the view when it ends, so it stays
            // visible while animating.
            if (!isShown) {
                visibility = View.GONE
            } else {
                arrowIcon.setImageState(intArrayOf(android.R.attr.state_checked), true)
                val anim = AnimationUtils.loadAnimation(ctx, AnimRes.collapse)
                anim.setAnimationListener(CollapseAnimationListener(this))
                startAnimation(anim)
            }
        }
    }

    private fun expandContent(ctx: Context) {
        contentView?.apply {
            // Visibility is set right after the animation starts, so the content shows during the
            // expand animation.
            arrowIcon.setImageState(intArrayOf(-android.R.attr.state_checked), true)
            val anim = AnimationUtils.loadAnimation(ctx, AnimRes.expand)
            startAnimation(anim)
            visibility = View.VISIBLE
        }
    }

    private fun toggleExpanded() {
        if (expanded) {
            collapseContent(context)
        } else {
            expandContent(context)
        }
        // Flipped after the animation has started, so the log shows the new state.
        expanded = !expanded
        requestLayout()

        AppLog.logDebug("toggleExpandedState() " + expanded)
    }

    private fun setTitleBGColor(bgColor: Int) {
        this.hasTitleBgColor = true
        titleBgColor = bgColor
    }

    /**
     * Sets the view to GONE in onAnimationEnd; start and repeat need no action.
     */
    private class CollapseAnimationListener(val view: View) : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            view.apply {
                visibility = View.GONE
            }
        }
    }
}
