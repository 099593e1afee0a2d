/*
 * Shows a vertical zoom strip of in and out buttons and a level text, inflated from one of two
 * layouts chosen by `size`, and forwards their clicks to an optional ZoomClickListener. Changing
 * `size` discards the children and inflates the other layout, which rebinds the view fields and
 * click handlers. The handlers read the listener at click time, so it may be set before or after
 * inflation.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.miberen.mapapp.R
import com.miberen.mapapp.StyleableAttrs
import com.miberen.mapapp.R.dimen as DimenRes

class SMZoomControls(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface ZoomClickListener {
        fun onZoomInClick()
        fun onZoomOutClick()
        fun onLevelClick()
        fun onZoomLongClick(): Boolean
    }

    private var zoomInButton: ImageButton? = null
    private var zoomOutButton: ImageButton? = null
    private var levelText: TextView? = null

    var size: ButtonSize = ButtonSize.Normal
        set(type) {
            if (type == field) {
                return
            } else {
                // The old children are removed first so that only the new layout's views remain to
                // be found by id.
                removeAllViews()
                inflateLayout(type)
                field = type
            }
        }

    private var zoomClickListener: ZoomClickListener? = null
    var onZoomClickListener: ZoomClickListener?
        get() = zoomClickListener
        set(zoomListener) {
            zoomClickListener = zoomListener
        }

    init {
        attrs?.apply {
            val a = context.obtainStyledAttributes(this, StyleableAttrs.attrsPath, 0, 0)
            if (a.hasValue(StyleableAttrs.attrsSize)) {
                val sizeStr = a.getString(StyleableAttrs.attrsSize)
                // Only the Large value is recognized; any other string keeps Normal. Assigning
                // here already inflates the layout through the setter.
                if (sizeStr == ButtonSize.Large.attrValue()) {
                    size = ButtonSize.Large
                }
            }
            a.recycle()
        }

        orientation = VERTICAL
        isFocusable = false

        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        val padding = resources.getDimensionPixelSize(DimenRes.zoomControlsPadding)
        setPadding(0, 0, padding, 0)
        layoutParams = lp

        // the size setter already inflates the layout when a size attribute was given
        if (childCount == 0) inflateLayout(size)
    }

    private fun getLayoutId(size: ButtonSize): Int {
        return if (size == ButtonSize.Large) R.layout.sm_zoom_controls_lg else R.layout.sm_zoom_controls
    }

    private fun inflateLayout(t: ButtonSize) {
        val layoutId = getLayoutId(t)
        inflate(context, layoutId, this)

        levelText = findViewById(R.id.level_text)
        levelText?.setOnClickListener { zoomClickListener?.onLevelClick() }

        zoomInButton = findViewById(R.id.zoom_in_button)
        zoomInButton?.setOnClickListener { zoomClickListener?.onZoomInClick() }
        // Without a listener a long press returns false and is left unconsumed.
        zoomInButton?.setOnLongClickListener { zoomClickListener?.onZoomLongClick() ?: false }

        zoomOutButton = findViewById(R.id.zoom_out_button)
        zoomOutButton?.setOnClickListener { zoomClickListener?.onZoomOutClick() }
        zoomOutButton?.setOnLongClickListener { zoomClickListener?.onZoomLongClick() ?: false }
    }

    /**
     * Focus is reported only for the two buttons, not for the level text or this container.
     */
    override fun hasFocus(): Boolean {
        return zoomInButton?.hasFocus() == true || zoomOutButton?.hasFocus() == true
    }

    fun setIsZoomInEnabled(isEnabled: Boolean) {
        zoomInButton?.isEnabled = isEnabled
    }

    fun setIsZoomOutEnabled(isEnabled: Boolean) {
        zoomOutButton?.isEnabled = isEnabled
    }

    /**
     * Has no effect if the inflated layout lacks a level_text view.
     */
    fun setZoomLevel(zl: Int) {
        levelText?.text = zl.toString()
    }

    /**
     * Consumes every touch that reaches the strip itself, so taps between the buttons do not pass
     * on to its parent.
     */
    override fun onTouchEvent(event: MotionEvent) = true
}
