/*
 * Draws small fixed-size map thumbnails: either a track scaled to fit the bitmap, or the map tiles
 * covering a window that starts at a given point, each optionally clipped to a circle with a
 * border. renderTrack projects the track's bounding box at zoom 18, then fits and centres it
 * inside an inset area. It then simplifies the points and strokes them with a StyleBase's paints.
 * renderAt goes through renderTiles, which loads each covering tile from the layer's database or
 * the cache directory and pastes it at its pixel offset. Both paths share fillPaint and bounds,
 * which clipToCircle mutates, so one instance should render one bitmap at a time.
 */
package app.tiles

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import app.map.tile.Projection
import app.map.tile.WebMercatorProjection
import app.route.DoublePoint
import app.route.GeoPoint
import app.util.PathSimplifier

import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R.color as ColorIds
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R.dimen as Dimens
import com.miberen.mapapp.MbTilesRepository
import com.miberen.mapapp.TileDescriptor
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84

import java.io.File

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class TileMapRenderer(ctx: Context, private val width: Int, private val height: Int, var shape: TileShape = TileShape.Circular) {

    enum class TileShape {
        Square, Circular
    }

    private val cacheDir: File = AppHelper.getBaseCacheDir(ctx)
    /**
     * Created on first use, so the repository is only built once a database-backed tile is
     * requested.
     */
    private val tileCacheLazy = lazy { createTileCache() }

    private val fillPaint: Paint = Paint().apply {
        isAntiAlias = true
    }

    private val borderPaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(DimenRes.tileBorderWidth)
        color = Color.LTGRAY
    }

    /**
     * Reused oval rectangle; clipToCircle resets it before each use because the border step insets
     * it in place.
     */
    private val bounds: RectF = RectF(0f, 0f, width.toFloat(), height.toFloat())

    /**
     * A layer with a database reads the tile through the repository; otherwise the tile must
     * already exist as a file under cacheDir. Returns null when neither yields a bitmap, and
     * renderTiles then leaves that area white.
     */
    private fun loadTileBitmap(tile: TileDescriptor): Bitmap? {
        val db = tile.layer.database
        if (db != null) {
            return this.tileCache.loadBitmapForTile(db, tile)
        } else {
            val tileFile = tile.getExistingFile(cacheDir)
            if (tileFile != null) {
                return BitmapFactory.decodeFile(tileFile.absolutePath)
            }
        }
        return null
    }

    /**
     * Half-diagonal minus half-side of a square of this size, i.e. (size/2)(sqrt 2 - 1); for size
     * 200 this is 100 * 1.414 - 100 ≈ 41.4.
     */
    private fun cornerInset(size: Int): Float {
        return (sqrt(2 * (size / 2.0).pow(2.0)) - size / 2.0).toFloat()
    }

    /**
     * Create a new instance of the MBTiles repository.
     */
    private fun createTileCache(): MbTilesRepository {
        return MbTilesRepository()
    }

    /**
     * The object related to get tiles from the DB.
     */
    private val tileCache: MbTilesRepository
        get() = tileCacheLazy.value

    /**
     * Should the border get drawn?
     */
    private var drawBorder = true

    /**
     * Fits the track's bounding box into the bitmap minus an inset of one stroke width, plus the
     * corner inset for circular output so the line is not cut off by the circle. gPoints must be
     * non-empty, since the end markers use first() and last().
     */
    fun renderTrack(gPoints: List<GeoPoint>, config: StyleBase, proj: Projection = WebMercatorProjection()): Bitmap {
        val zoom = 18
        val tileSize = 256

        val w = width.toFloat()
        val h = height.toFloat()
        // Example: a 200x200 circular bitmap with an 8px stroke gives 8 + 41 = 49, leaving a 151px
        // area centred by dx = dy = 24.5.
        val xInset = if (shape == TileShape.Circular) {
            config.paint.strokeWidth + cornerInset(max(width, height)).toInt()
        } else config.paint.strokeWidth
        val _w = w - xInset
        val _h = h - xInset

        val drawBoing = config.isEnabled
        val dx = (width - _w) / 2f
        val dy = (height - _h) / 2f
        val _w2 = _w / 2f
        val _h2 = _h / 2f

        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        if (drawBoing) canvas.drawColor(config.index)

        val bbox = BBox84.fromPoints(gPoints)

        val d = DoublePoint()

        //calculate the bounds, the scale and the offset for projecting to tile coords
        proj.lonLatToPixel(bbox.getWest(), bbox.getNorth(), zoom, tileSize, d)
        val x0 = d.x
        val y0 = d.y

        proj.lonLatToPixel(bbox.getEast(), bbox.getSouth(), zoom, tileSize, d)
        val x1 = d.x
        val y1 = d.y

        // Width and height of the box in projected pixels, measured from its west-north corner to
        // its east-south one.
        val wB = x1 - x0
        val hB = y1 - y0

        // The smaller ratio keeps the whole box inside the inner area without distortion; an inner
        // 100x100 area and a 50x25 box give scale min(2, 4) = 2, so the box becomes 100x50.
        val scale = min(_w / wB, _h / hB)

        val wS = wB * scale
        // Centres the scaled box along an axis only where it is shorter than the inner area; in
        // the example offsetX is 0 and offsetY is 50 - 25 = 25.
        val offsetX: Float = if (wS < _w) {
            (_w2 - wS / 2.0f).toFloat()
        } else {
            0f
        }

        val hS = hB * scale
        val offsetY: Float = if (hS < _h) {
            (_h2 - hS / 2.0f).toFloat()
        } else {
            0f
        }

        //simplify the path
        val pt = PointF()
        // Simplification tolerance: the box's max width spread over the inner pixel width, times
        // fillPaint's stroke width.
        val px2m = bbox.getMaxWidth() / _w
        val simplifier = PathSimplifier<GeoPoint>(PathSimplifier.Strategy.Default(), AGeoPoint(0.0, 0.0))
        val maxError = px2m * fillPaint.strokeWidth
        val simDoublePoints = simplifier.simplify(maxError.toFloat(), gPoints)

        //project each lat/lon to tile coords
        var first = true
        val path = Path()
        // projectPoint writes into pt and returns it, so each point is used before the next call
        // overwrites it.
        for (p in simDoublePoints) {
            val pBX = projectPoint(proj, zoom, tileSize, d, x0, scale, offsetX, dx, y0, offsetY, dy, p, pt)
            if (first) {
                path.moveTo(pBX.x, pBX.y)
            } else {
                path.lineTo(pBX.x, pBX.y)
            }
            first = false
        }
        canvas.drawPath(path, config.paint)
        // Closing the path and drawing it again lets the overlay paint cover the area the track
        // encloses.
        config.overlayPaint?.also {
            path.close()
            canvas.drawPath(path, it)
        }

        // Markers sit on the first and last points of the unsimplified list, as circles whose
        // diameter equals the track stroke width.
        if (config.isShowStroke) {
            projectPoint(proj, zoom, tileSize, d, x0, scale, offsetX, dx, y0, offsetY, dy, gPoints.first(), pt).also { start ->
                config.fillPaint.color = config.highlightColor
                canvas.drawCircle(start.x, start.y, config.paint.strokeWidth * 0.5f, config.fillPaint)
            }
            projectPoint(proj, zoom, tileSize, d, x0, scale, offsetX, dx, y0, offsetY, dy, gPoints.last(), pt).also { end ->
                config.fillPaint.color = config.strokeColor
                canvas.drawCircle(end.x, end.y, config.paint.strokeWidth * 0.5f, config.fillPaint)
            }
        }

        // clipToCircle recycles bmp and returns a new bitmap.
        if (shape == TileShape.Circular) {
            return clipToCircle(bmp)
        } else {
            return bmp
        }
    }

    /**
     * Maps a point to bitmap coordinates: project it, subtract the box's top-left (x0, y0), scale,
     * then add the centring offset and the inset margin. Both out and target are overwritten and
     * target is returned, so nothing is allocated per point.
     */
    @Suppress("LongParameterList")
    private fun projectPoint(
        proj: Projection,
        zoom: Int,
        tileSize: Int,
        out: DoublePoint,
        x0: Double,
        scale: Double,
        offsetX: Float,
        dx: Float,
        y0: Double,
        offsetY: Float,
        dy: Float,
        p: GeoPoint,
        target: PointF
    ): PointF {
        //project lat/lon to tile coords
        proj.lonLatToPixel(p.longitude, p.latitude, zoom, tileSize, out)
        val xS = (out.x - x0) * scale
        val yS = (out.y - y0) * scale
        val x = (xS + offsetX + dx).toFloat()
        val y = (yS + offsetY + dy).toFloat()
        target.set(x, y)
        return target
    }

    /**
     * Places the projected (lon, lat) at the bitmap's top-left pixel and draws every tile
     * overlapping the width x height window to its right and below, on a white background.
     */
    private fun renderTiles(layer: TiledMapLayer, lon: Double, lat: Double, zoom: Int): Bitmap {
        var bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawARGB(255, 255, 255, 255)

        //projected point in global pixels
        val d = DoublePoint()

        val projection = layer.projection ?: WebMercatorProjection()
        val tileSize = layer.tileSizeOverride
        projection.lonLatToPixel(lon, lat, zoom, tileSize, d)
        //top-left global pixels;
        val x = d.x
        val y = d.y

        // -ceil(-v) equals floor(v), so tMin is the tile holding the top-left pixel, while tMax
        // truncates the far edge; x = 600, width 200 and tile size 256 give tiles 2 to 3 across.
        val tMinX = -ceil(-x / tileSize).toLong()
        val tMinY = -ceil(-y / tileSize).toLong()
        val tMaxX = ((x + width) / tileSize).toLong()
        val tMaxY = ((y + height) / tileSize).toLong()

        var ty = tMaxY
        while (ty >= tMinY) {
            var tx = tMaxX
            while (tx >= tMinX) {
                val tile = TileDescriptor(layer, tx, ty, zoom)
                val tileBmp = loadTileBitmap(tile)
                if (tileBmp != null) {
                    // Offset of the tile's corner from the window's top-left; for tile 2 in the
                    // example, 512 - 600 = -88, so the part left of the window falls outside the
                    // canvas.
                    val left = (tile.tileX * tileSize - x)
                    val top = (tile.tileY * tileSize - y)
                    canvas.drawBitmap(tileBmp, left.toFloat(), top.toFloat(), fillPaint)
                    // Each tile bitmap is decoded per call and owned here, so it is recycled once
                    // copied onto the canvas.
                    tileBmp.recycle()
                }
                tx--
            }
            ty--
        }

        if (shape == TileShape.Circular) bmp = clipToCircle(bmp)

        return bmp
    }

    /**
     * Fills an oval covering the whole bitmap with the source's pixels through a shader,
     * optionally adds a border, and recycles the source, so callers must use only the returned
     * bitmap. The shader stays set on fillPaint afterwards.
     */
    private fun clipToCircle(bmp: Bitmap): Bitmap {
        val bmpDst = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmpDst)
        fillPaint.shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawOval(bounds, fillPaint)
        if (drawBorder) {
            val inset = borderPaint.strokeWidth / 2f
            // Insetting by half the stroke width keeps the whole border stroke inside the bitmap.
            bounds.inset(inset, inset)
            canvas.drawOval(bounds, borderPaint)
        }
        bmp.recycle()

        return bmpDst
    }

    /**
     * Delegates to renderTiles, which puts this point at the result's top-left pixel.
     */
    fun renderAt(tcInfo: TiledMapLayer, center: AGeoPoint, zoom: Int): Bitmap {
        return renderTiles(tcInfo, center.longitude, center.latitude, zoom)
    }

    /**
     * Style for renderTrack: paint draws the line and fillPaint the end markers, whose colour is
     * replaced with highlightColor or strokeColor before each marker.
     */
    open class StyleBase(paint: Paint, var isShowStroke: Boolean, val highlightColor: Int, val strokeColor: Int) : RenderStyle(paint) {
        val fillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        init {
            isEnabled = false   //no background fill
        }
    }

    abstract class RenderStyle(var paint: Paint) {
        /**
         * Passed to drawColor as the background when isEnabled is true, which StyleBase switches
         * off.
         */
        val index = -1

        var isEnabled = true

        /**
         * An optional 'overlay' paint - i.e. a filling of the track.
         */
        var overlayPaint: Paint? = null
    }

    /**
     * Both ready-made styles show end markers and use fully opaque start and end colours.
     */
    class BaseStyle(ctx: Context) : StyleBase(basePaint(ctx), true, opaqueColor(ctx, ColorIds.trackStart), opaqueColor(ctx, ColorIds.trackEnd))

    class TintedStyle(ctx: Context) : StyleBase(
        tintedPaint(ctx),
        true,
        opaqueColor(ctx, ColorIds.trackTintedStart),
        opaqueColor(ctx, ColorIds.trackTintedEnd)
    )

    companion object {
        private fun tintedPaint(context: Context): Paint {
            // Copies every setting of the base paint, then changes only the colour.
            return Paint(basePaint(context)).apply {
                color = ContextCompat.getColor(context, ColorIds.trackTinted)
            }
        }

        private fun basePaint(context: Context): Paint {
            return Paint().apply {
                isAntiAlias = true
                strokeWidth = context.resources.getDimension(Dimens.trackStrokeWidth)
                style = Paint.Style.STROKE
                color = opaqueColor(context, ColorIds.track)
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
        }

        /**
         * Forces alpha to 255 whatever the colour resource defines.
         */
        private fun opaqueColor(context: Context, @ColorRes colorId: Int): Int {
            return ColorUtils.setAlphaComponent(ContextCompat.getColor(context, colorId), 255)
        }
    }
}
