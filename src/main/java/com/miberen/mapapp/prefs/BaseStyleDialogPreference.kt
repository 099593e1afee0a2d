/*
 * Base dialog preference for a map layer style that reads a stored color and line width and shows
 * a rendered preview as its icon. On construction it loads both values from the default shared
 * preferences, falling back to per-key defaults. It then starts an asynchronous icon render that
 * draws a subclass-built layer over a checkerboard.
 */
package com.miberen.mapapp.prefs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.preference.DialogPreference
import androidx.preference.PreferenceManager
import res.DimenRes
import com.miberen.mapapp.RouteStylePrefs as MapStyleDefaults
import com.miberen.mapapp.layers.MapLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base class for different map layer styles.
 *
 */
abstract class BaseStyleDialogPreference(
    ctx: Context,
    private val colorPreferenceKey: String,
    private val lineWidthPreferenceKey: String,
    attr: AttributeSet?
) : DialogPreference(ctx, attr) {

    protected val resources = ctx.resources

    // Dimensions
    private val iconSize = resources.getDimensionPixelSize(DimenRes.ICON_SIZE)

    // Preferences
    protected var lineWidth: Float = resources.getDimension(DimenRes.LINE_WIDTH)
    /**
     * Placeholder only; loadPreferences replaces it during init.
     */
    protected var color: Int = Color.BLACK

    private val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
    private val settings = MapStyleDefaults.getInstance(ctx)

    protected abstract fun createPreviewStyle(): MapLayer

    init {
        // Loaded before the icon render starts, so color and lineWidth hold the stored values when
        // createPreviewStyle runs.
        loadPreferences()
        loadIcon()
    }

    private fun loadIcon() {
        CoroutineScope(Dispatchers.Main).launch {
            val icon = withContext(Dispatchers.Default) {
                val bmp = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                // Each square's side is iconSize / 8 with integer division, so a 48 px icon gives
                // 6 px squares.
                StylePreviewView.drawCheckerboard(canvas, iconSize, iconSize, iconSize / 8)

                val radius = createPreviewStyle()
                radius.drawOverlay(canvas)

                BitmapDrawable(resources, bmp)
            }
            setIcon(icon)
        }
    }

    private fun loadPreferences() {
        // The default registered for each key must be an Int here and a Float on the next line, or
        // the cast throws.
        color = prefs.getInt(colorPreferenceKey, settings.getDefault(colorPreferenceKey) as Int)
        lineWidth = prefs.getFloat(lineWidthPreferenceKey, settings.getDefault(lineWidthPreferenceKey) as Float)
    }
}
