package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that recycles the bitmap it showed when it gets a new one (the sheets draw a fresh icon each time).
 */
class ImageViewWRecycle @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatImageView(ctx, attrs) {

    private var ownBitmap: Bitmap? = null

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        ownBitmap?.takeIf { it !== bm && !it.isRecycled }?.recycle()
        ownBitmap = bm
    }
}
