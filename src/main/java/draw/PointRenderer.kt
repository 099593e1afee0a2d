package draw

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * Draws the point markers (vertices) of a measured path/area or an edited route.
 */
class PointRenderer(ctx: Context) {

    private val radius = ctx.resources.getDimension(R.dimen.pointMarkerRadius)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = ContextCompat.getColor(ctx, R.color.pointMarkerFill)
    }

    private val selectedFillPaint = Paint(fillPaint).apply {
        color = ContextCompat.getColor(ctx, R.color.pointMarkerSelected)
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(R.dimen.pointMarkerStrokeWidth)
        color = ContextCompat.getColor(ctx, R.color.pointMarkerStroke)
    }

    /**
     * Draws a marker at screen position [x], [y]; a [selected] marker is drawn larger and highlighted.
     */
    fun draw(c: Canvas, x: Float, y: Float, selected: Boolean) {
        val r = if (selected) radius * 1.5f else radius
        c.drawCircle(x, y, r, if (selected) selectedFillPaint else fillPaint)
        c.drawCircle(x, y, r, strokePaint)
    }
}
