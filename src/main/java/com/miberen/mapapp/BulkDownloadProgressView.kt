package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.route.LongPoint
import com.miberen.mapapp.lrt.AbstractCacheMapLongRunningTask.TaskListener
import kotlin.math.max
import kotlin.math.min
import com.miberen.mapapp.R.dimen as BaseDimenRes
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.R.dimen as DimenRes

/**
 * A simple view which shows a certain color based on the state of the tiles.
 */
class BulkDownloadProgressView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs), TaskListener {
    companion object

    private var viewWidth: Float = 0f
    private var viewHeight: Float = 0f

    private var tileScaledWidth = 0f
    private var tileScaledHeight = 0f

    private var offsetX = 0f
    private var offsetY = 0f

    private val colorIdle = Color.parseColor("#ffeeeeee")
    private val colorPending = ContextCompat.getColor(ctx, ColorRes.tile_pending)
    private val colorLoaded = ContextCompat.getColor(ctx, ColorRes.tile_loaded)
    private val colorFailed = ContextCompat.getColor(ctx, ColorRes.tile_failed)

    private var bitmap: Bitmap? = null
    private var bitmapCanvas: Canvas? = null
    private var finished = false

    private val strokeWidth = ctx.resources.getDimension(DimenRes.tile_stroke_width)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = this@BulkDownloadProgressView.strokeWidth
        color = Color.parseColor("#66ffffff") // 40% opacity
    }

    private val borderPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = Color.parseColor("#99ffffff") // 60% opacity
        strokeWidth = resources.getDimension(BaseDimenRes.border_stroke_width)
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = Color.parseColor("#99ffffff") // 60% opacity
        typeface = Typeface.DEFAULT_BOLD
    }

    private val textStrokePaint = Paint(textPaint).apply {
        color = Color.parseColor("#99000000") // 60% opacity
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(DimenRes.text_stroke_width)

    }

    private val bitmapPaint = Paint().apply {
        isAntiAlias = true
    }

    private var currentZoom = -1
    private val pendingTiles = HashSet<LongPoint>()

    private var centerX = 0f
    private var centerY = 0f

    private var firstTileX = 0L
    private var firstTileY = 0L

    private val minTileSize = resources.getDimension(DimenRes.tile_stroke_width)
    private val tileRect = RectF()
    private val textBounds = Rect()

    // states: 1 = in progress, 2 = saved, 3 = skipped
    private fun colorForState(state: Int): Int = when (state) {
        1 -> colorPending
        2 -> colorLoaded
        3 -> colorFailed
        else -> colorIdle
    }

    private fun findTile(tx: Long, ty: Long): LongPoint? {
        val iter = pendingTiles.iterator()
        while (iter.hasNext()) {
            val el = iter.next()
            if (el.x == tx && el.y == ty)
                return el
        }
        return null
    }

    @Synchronized
    private fun resetForZoom(z: Int, tStartX: Long, tStartY: Long, tEndX: Long, tEndY: Long) {
        val levelTilesX = max(0L, tEndX - tStartX) + 1L
        val levelTilesY = max(0L, tEndY - tStartY) + 1L

        currentZoom = z

        firstTileX = tStartX
        firstTileY = tStartY

        offsetX = 0f
        offsetY = 0f

        tileScaledWidth = (viewWidth.toDouble() / levelTilesX).toFloat()
        tileScaledHeight = (viewHeight.toDouble() / levelTilesY).toFloat()

        if(tileScaledWidth < tileScaledHeight) {
            tileScaledHeight = tileScaledWidth
            offsetY = (viewHeight - levelTilesY * tileScaledHeight)/2f
        } else if(tileScaledHeight < tileScaledWidth) {
            tileScaledWidth = tileScaledHeight
            offsetX = (viewWidth - levelTilesX * tileScaledWidth)/2f
        }

        val zStr = z.toString()
        textPaint.getTextBounds(zStr, 0, zStr.length, textBounds)

        bitmapCanvas?.drawARGB(204, 0, 0, 0)  // darken what was drawn for the previous level
    }

    private fun drawTile(tx: Long, ty: Long, tz: Int, state: Int, tilePath: String? = null) {
        if (tz != currentZoom) return
        val canvas = bitmapCanvas ?: return

        synchronized(this) {
            val tPxX = tileToPixelX(tx)
            val tPxY = tileToPixelY(ty)

            if (tilePath == null || state != 2) {
                fillPaint.color = colorForState(state)
                canvas.drawRect(
                    tPxX,
                    tPxY,
                    tPxX + tileScaledWidth,
                    tPxY + tileScaledHeight,
                    fillPaint
                )
                if (min(tileScaledWidth, tileScaledHeight) > strokeWidth * 4)
                    canvas.drawRect(
                        tPxX,
                        tPxY,
                        tPxX + tileScaledWidth,
                        tPxY + tileScaledHeight,
                        strokePaint
                    )
            } else {
                val bmp = BitmapFactory.decodeFile(tilePath)
                if (bmp != null) {
                    canvas.save()
                    canvas.translate(tPxX, tPxY)
                    canvas.scale(tileScaledWidth / 256f, tileScaledHeight / 256f)
                    canvas.drawBitmap(bmp, 0f, 0f, bitmapPaint)
                    canvas.restore()
                    bmp.recycle()
                }
            }
        }
    }

    private fun tileToPixelX(tx: Long): Float {
        return ((tx - firstTileX) * tileScaledWidth) + offsetX
    }

    private fun tileToPixelY(ty: Long): Float {
        return ((ty - firstTileY) * tileScaledHeight) + offsetY
    }

    override fun onTileSaved(tx: Long, ty: Long, z: Int, tfPath: String?) {
        drawTile(tx, ty, z, 2, tfPath)

        synchronized(pendingTiles) {
            val el = findTile(tx, ty)
            if (el != null)
                pendingTiles.remove(el)
        }
    }

    override fun onLevelRange(
        z: Int,
        tStartX: Long,
        tStartY: Long,
        tEndX: Long,
        tEndY: Long
    ) {
        resetForZoom(z, tStartX, tStartY, tEndX, tEndY)
    }

    fun markFinished() {
        finished = true
    }

    override fun onProgress(tx: Long, ty: Long, z: Int) {
        drawTile(tx, ty, z, 1)

        synchronized(pendingTiles) {
            pendingTiles += LongPoint(tx, ty)
        }
    }

    override fun onTileSkipped(tx: Long, ty: Long, z: Int) {
        drawTile(tx, ty, z, 3)

        synchronized(pendingTiles) {
            val el = findTile(tx, ty)
            if (el != null)
                pendingTiles.remove(el)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        bitmap?.recycle()
    }

    override fun onDraw(c: Canvas) {
        if (finished) {
            fillPaint.color = colorLoaded
            c.drawRect(0f, 0f, viewWidth, viewHeight, fillPaint)
        } else {
            bitmap?.let { c.drawBitmap(it, 0f, 0f, fillPaint) }
        }

        if (currentZoom != -1) {
            val zStr = currentZoom.toString()
            val textCenterY = centerY - textBounds.centerY()

            c.drawText(zStr, centerX, textCenterY, textPaint)
            c.drawText(zStr, centerX, textCenterY, textStrokePaint)
        }

        if (!finished && pendingTiles.isNotEmpty()) {
            synchronized(pendingTiles) {
                val iter = pendingTiles.iterator()
                while (iter.hasNext()) {
                    val el = iter.next()

                    val tPxX = tileToPixelX(el.x)
                    val tPxY = tileToPixelY(el.y)

                    if (tileScaledWidth > minTileSize && tileScaledHeight > minTileSize) {
                        tileRect.set(tPxX, tPxY, tPxX + tileScaledWidth, tPxY + tileScaledHeight)
                    } else {
                        val centerTileX = tPxX + tileScaledWidth / 2f
                        val centerTileY = tPxY + tileScaledHeight / 2f

                        tileRect.set(centerTileX, centerTileY, centerTileX, centerTileY)
                        tileRect.inset(minTileSize, minTileSize)
                    }
                    c.drawRect(tileRect, borderPaint)
                }
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        viewWidth = w.toFloat()
        viewHeight = h.toFloat()

        centerX = viewWidth / 2f
        centerY = viewHeight / 2f

        textPaint.textSize = min(w, h) * .95f

        bitmap?.recycle()
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmapCanvas = Canvas(bitmap!!)

        bitmapCanvas?.drawARGB(255, 0, 0, 0)
    }
}
