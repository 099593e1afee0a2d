package app.map.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint

/**
 * Writes the coordinates of the map centre (in the user's coordinate format) at the top of the map.
 */
class CenterCoordinatesLayer(ctx: Context) : MapLayer() {

    private val appContext = ctx.applicationContext
    private var formatter = CoordinateFormatFactory.getFormatter(appContext)
    private val center = AGeoPoint()
    private val textPaint = Paint().apply {
        isAntiAlias = true
        color = Color.BLACK
        textSize = 14f * ctx.resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }
    private val haloPaint = Paint(textPaint).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = textPaint.textSize / 5f
    }

    /** Takes up the coordinate format and reference system the user has chosen since. */
    fun reloadFormat() {
        formatter = CoordinateFormatFactory.getFormatter(appContext)
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        mapView.getMapCenter(center)
        val text = formatter.formatCoordinatesWithContext(appContext, center.latitude, center.longitude, " ")
        val y = textPaint.textSize * 2f
        c.drawText(text, c.width / 2f, y, haloPaint)
        c.drawText(text, c.width / 2f, y, textPaint)
    }
}
