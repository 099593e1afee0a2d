package app.geo.features

import android.content.Context
import android.graphics.Color
import android.graphics.Paint

private fun strokePaint(ctx: Context, color: Int, widthDp: Float) = Paint().apply {
    isAntiAlias = true
    style = Paint.Style.STROKE
    strokeJoin = Paint.Join.ROUND
    strokeCap = Paint.Cap.ROUND
    this.color = color
    strokeWidth = widthDp * ctx.resources.displayMetrics.density
}

private fun fillPaint(color: Int) = Paint().apply {
    isAntiAlias = true
    style = Paint.Style.FILL
    this.color = color
}

/** Default style of point features: a filled circle with a contour. */
class DefaultPointStyle(ctx: Context) : CircleStyle(
    ctx,
    strokePaint(ctx, Color.parseColor("#ff333333"), 2f),
    strokePaint(ctx, Color.YELLOW, 4f),
    fillPaint(Color.parseColor("#c4e53935")),
    8f * ctx.resources.displayMetrics.density
)

/** Default style of line features: a plain stroke, no fill. */
class DefaultLineStyle(ctx: Context) : DrawConfig(
    ctx,
    strokePaint(ctx, Color.parseColor("#ffe53935"), 3f),
    strokePaint(ctx, Color.YELLOW, 6f),
    null
)

/** Default style of polygon features: translucent fill with an outline. */
class StyleProvider(ctx: Context) : DrawConfig(
    ctx,
    strokePaint(ctx, Color.parseColor("#ff1e88e5"), 2f),
    fillPaint(Color.parseColor("#88ffeb3b")),
    fillPaint(Color.parseColor("#551e88e5"))
)
