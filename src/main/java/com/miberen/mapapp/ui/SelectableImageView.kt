package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * An item's image (a thumbnail) that shows the item's selection state; tapping it toggles the selection.
 */
class SelectableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    val imageView = ImageView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    fun setImageBitmap(bm: Bitmap?) {
        imageView.setImageBitmap(bm)
    }

    fun setChecked(checked: Boolean) {
        isActivated = checked
        imageView.alpha = if (checked) 0.5f else 1f
    }
}
