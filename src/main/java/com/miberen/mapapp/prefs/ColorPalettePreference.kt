/*
 * Dialog preference whose icon is a filled, outlined circle in the color stored under its key. The
 * color is read in init and on each updateColor call. Each call renders a bitmap on a background
 * dispatcher and sets it as the icon on the main thread.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.R.dimen as Dimens
import com.miberen.mapapp.R.dimen as DimenRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preference for the... Choose a color - dialog.
 *
 */
class ColorPalettePreference(ctx: Context, attr: AttributeSet? = null) : DialogPreference(ctx, attr) {

    private val resources = ctx.resources
    private val size = resources.getDimensionPixelSize(DimenRes.PALETTE_SIZE)
    private val radius = size / 2f

    private val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        // updateColor overwrites this from init before anything is drawn.
        color = 0xffff0000.toInt()
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(Dimens.STROKE_WIDTH)
        color = ContextCompat.getColor(ctx, ColorRes.PALETTE_STROKE)
    }

    init {
        updateColor()
    }

    fun updateColor() {
        // Falls back to opaque red when nothing is stored; call updateColor after the stored value
        // changes so the icon follows it.
        fillPaint.color = prefs.getInt(this.key, 0xffff0000.toInt())

        loadIcon()
    }

    private fun loadIcon() {
        CoroutineScope(Dispatchers.Main).launch {
            val drawable = withContext(Dispatchers.Default) {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawCircle(radius, radius, radius, fillPaint)
                // The stroke is centered on its circle, so shrinking the radius by the stroke
                // width keeps it inside the bitmap: size 48 and width 4 give radius 20, with the
                // stroke running from 18 to 22.
                canvas.drawCircle(radius, radius, radius - strokePaint.strokeWidth, strokePaint)
                BitmapDrawable(resources, bitmap)
            }
            setIcon(drawable)
        }
    }
}
