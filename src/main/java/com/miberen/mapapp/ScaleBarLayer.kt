/*
 * Draws a UTM overlay on a tiled map in three tiers by zoom. At every zoom it draws zone
 * boundaries, with the Norway and Svalbard exceptions, and band limits. At zoom 4 and 5 it adds
 * zone-and-band labels, and from zoom 6 a marker grid with easting, northing and zone labels.
 * onDraw converts the visible area to a UTM range and gets step sizes from lonStep and latStep,
 * which measure a fixed pixel span at the screen centre and round it with niceStep. Markers found
 * on screen become per-frame anchors for the value labels. The methods share scratch fields, so
 * onDraw must set tmpUtm and screenRect before lonStep or latStep run.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.view.View
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.TextLabel2
import com.miberen.mapapp.ui.VerticalAlign
import com.miberen.mapapp.R.dimen as CommonDimens
import com.miberen.mapapp.R.dimen as DimenRes
import app.route.DoublePoint
import app.route.FloatPoint
import app.resources.ResourceIdsH
import app.util.Coordinate2
import app.util.AppLog
import app.util.PathGeometry
import app.util.ReplaySequence
import app.util.UtmConverter
import app.util.MathUtils
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws a UTM grid overlay.
 *
 *  - all zoom levels: UTM zone boundaries and latitude band lines
 *  - zoom 4–5: zone/band labels
 *  - zoom ≥ 6: grid markers with easting/northing labels and the zone label
 */
class ScaleBarLayer(ctx: Context) : BaseLineOverlay(ctx) {

    // ── GIS helpers ───────────────────────────────────────────────────────────
    private val utmGrid = UtmConverter()
    /**
     * Draws the cross used instead of a circle where both coordinates are whole 100 km values at
     * level 0.
     */
    private val markerRenderer = PathGeometry()

    // ── Latitude limits of the UTM bands ──────────────────────────────────────
    private val northBound  = UtmConverter.bandBounds[UtmConverter.bandBounds.size - 1]
    /**
     * southBound is the first entry of bandBounds and northBound above it the last; vertical zone
     * lines outside the special zones run between them.
     */
    private val southBound  = UtmConverter.bandBounds[0]

    // Reusable scratch objects — never allocate in onDraw
    private val tmpLatLon      = DoublePoint()
    /**
     * Filled by loadBandBounds; index 0 is read as a band's southern limit and index 1 as its
     * northern limit.
     */
    private val latLonBuffer   = DoubleArray(2)
    /**
     * Cell rectangle in drawZoneLabels, only used for its centre.
     */
    private val drawRect       = RectF()
    /**
     * Filled by mapView.invalidateRect in onDraw and copied into screenRect, whose centre lonStep
     * and latStep rotate around.
     */
    private val viewRect       = Rect()
    private val screenRect     = RectF()
    /**
     * Second projected corner of a zone cell in drawZoneLabels.
     */
    private val screenPoint    = FloatPoint()

    // Scratch for axis-distance rotation (avoids allocation in helpers)
    private val tmpGeoPoint      = AGeoPoint()
    /**
     * Rebuilt by every lonStep and latStep call, which turns the two probe points by the map
     * rotation around the screen centre.
     */
    private val rotationMatrix   = Matrix()
    private val rotatedPointA  = FloatArray(2)
    private val rotatedPointB  = FloatArray(2)

    // Scratch UTM coordinates. tmpUtm holds the UTM position of the map center;
    // it is copied into the scratch coordinates before each conversion.
    private val utmCornerA = Coordinate2()
    /**
     * utmCornerA is also the scratch target for the corner conversions and the marker loop, so its
     * value changes many times per frame; the zone label reads it at the end.
     */
    private val utmCornerB = Coordinate2()
    private val tmpUtm = Coordinate2()

    // Visible bounds, bounds of the center's UTM zone and their intersection
    private val mapViewBounds = BBox84()
    /**
     * Filled by bboxForLatLon from the map centre every frame, even below zoom 6.
     */
    private val gridBounds = BBox84()
    /**
     * Starts as a copy of mapViewBounds and is then changed by extendIfIntersects against
     * gridBounds; markers are drawn only at points it contains, and its north-west corner places
     * the zone label.
     */
    private val paddedBox = BBox84()

    // ── Layout / size fields ──────────────────────────────────────────────────
    private val circleRadii  = floatArrayOf(
        ctx.resources.getDimension(CommonDimens.dot_radius),
        ctx.resources.getDimension(DimenRes.grid_dot_radius_1),
        ctx.resources.getDimension(DimenRes.grid_dot_radius_2),
        ctx.resources.getDimension(DimenRes.grid_dot_radius_3)
    )

    private val labelTextSize: Float               // pixel spacing used to derive the grid steps

    /**
     * Text for the zone-and-band labels of drawZoneLabels; its size follows baseWidth through the
     * setter below.
     */
    private val zoneLabel = TextLabel(ctx, null, baseWidth, lineColor, mainColor)

    // label for the UTM zone, drawn near the top-left corner of the visible zone area
    private val hemisphereLabel = TextLabel(
        ctx, null,
        ctx.resources.getDimension(CommonDimens.text_size_small), Color.WHITE,
        Color.parseColor("#cc33cc33"), HorizontalAlign.RIGHT, VerticalAlign.BOTTOM
    )

    /**
     * Shared fill paint; drawCircleMarker changes its colour twice per marker, so it is left
     * holding the last fill colour.
     */
    private val bgPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.parseColor("#cc000000")
    }

    // ── Grid constants ────────────────────────────────────────────────────────
    // Subset of {1,2,5} tried in order; smallest qualifying step wins.
    private val stepMultipliers = doubleArrayOf(1.0, 2.0, 5.0)

    // ── Label anchor cached per grid line ─────────────────────────────────────
    private class CachedLabel {
        // Copy of the marker's UTM coordinate; onDraw shifts it in place by one grid step before
        // placing the label, so a second use in the same frame would shift it again.
        val utmCoord = Coordinate2()
        val geoPoint = AGeoPoint()
        private val pixelPoint = FloatPoint()
        // Called once per new easting or northing key, with the scratch coordinate and the
        // projected marker position.
        fun update(utmCoord: Coordinate2, latLon: DoubleArray, pf: FloatPoint) {
            this.utmCoord.set(utmCoord)
            this.geoPoint.set(latLon[0], latLon[1])
            this.pixelPoint.setFrom(pf)
        }
    }

    /**
     * Supplies CachedLabel objects from the factory; onDraw calls reset once per frame at zoom 6
     * and above before taking new anchors with next.
     */
    private val labelPool = ReplaySequence { CachedLabel() }

    /**
     * The northing and easting caches map each grid value to the anchor of its first on-screen
     * marker; keys are exact Double values, so a later lookup finds an anchor only when the label
     * step lands on exactly the same value.
     */
    private val northingLabelCache = HashMap<Double, CachedLabel?>()
    private val eastingLabelCache = HashMap<Double, CachedLabel?>()
    /**
     * Memoises the easting level within a frame, since it depends only on the easting and
     * per-frame constants; without it the inner loop would recompute it for every row.
     */
    private val levelCache         = HashMap<Double, Int>()

    /**
     * marginEdge, minX and minY clamp the zone label into the view in onDraw.
     */
    private val marginEdge: Float
    private val minX: Float
    private val minY: Float

    // label for easting values
    private val eastingLabel = TextLabel(ctx, null, baseWidth, lineColor, mainColor, HorizontalAlign.CENTER, VerticalAlign.TOP)

    // label for northing values
    private val northingLabel = TextLabel(ctx, null, baseWidth, accentColor, borderColor, HorizontalAlign.RIGHT, VerticalAlign.CENTER)

    private val mapScaleLabel = TextLabel2(
        ctx, null,
        ctx.resources.getDimension(CommonDimens.text_size_medium), Color.BLACK,
        Color.parseColor("#33ffffff"), Layout.Alignment.ALIGN_CENTER, HorizontalAlign.CENTER, VerticalAlign.BOTTOM,
        ctx.resources.getDimension(CommonDimens.label_padding)
    )

    /**
     * Multipliers tried within each decade by findStepIndex, largest first, so a rounder value
     * gets a smaller index.
     */
    private val zoneSteps = doubleArrayOf(10.0, 5.0, 2.0)


    /**
     * Draws a two-ring dot: the outer circle in the level's stroke colour at the level radius,
     * then an inner circle at 66% of that radius in the fill colour. Levels 1 and above share
     * colours and differ only in radius, while level 0 uses strokeColor and haloColor. The local
     * strokeColor shadows the inherited property, which is why level 0 reaches it through this.
     */
    private fun drawCircleMarker(canvas: Canvas, pt: FloatPoint, level: Int) {
        AppLog.log("drawCircle: $pt")

        val rad: Float
        val fillColor: Int
        val strokeColor: Int

        when (level) {
            0 -> {
                rad = circleRadii[0]
                fillColor = this.strokeColor
                strokeColor = this.haloColor
            }

            1 -> {
                rad = circleRadii[1]
                fillColor = this.secondaryColor
                strokeColor = this.trailColor
            }

            else -> {
                // circleRadii holds four entries, so level must be 0 to 3 here.
                rad = circleRadii[level]
                fillColor = secondaryColor
                strokeColor = trailColor
            }
        }
        // Outer ring first, so the smaller fill circle drawn after it stays on top.
        bgPaint.color = strokeColor
        canvas.drawCircle(pt.x, pt.y, rad, bgPaint)
        bgPaint.color = fillColor
        canvas.drawCircle(pt.x, pt.y, rad * 0.66f, bgPaint)
    }

    /**
     * dashLength is at least labelTextSize: with a grid_spacing of 60 px and a medium text size of
     * 14 px it becomes max(60, 98) = 98, so label steps are measured over a span no shorter than
     * the marker steps.
     */
    init {
        val res = ctx.resources
        marginEdge = res.getDimension(DimenRes.grid_label_margin)
        minX = res.getDimension(DimenRes.grid_label_min_x)
        minY = res.getDimension(DimenRes.grid_label_min_y)

        // gapLength is also the base of the northing label offset in onDraw.
        gapLength = res.getDimension(DimenRes.grid_gap)

        mapScaleLabel.padding = res.getDimension(DimenRes.grid_gap)
        labelTextSize = res.getDimension(DimenRes.grid_spacing)
        val defDim = 7 * res.getDimension(CommonDimens.text_size_medium)
        dashLength = max(labelTextSize, defDim)
    }

    /**
     * Setting the line width also resizes the easting, northing and zone-band labels;
     * hemisphereLabel keeps its fixed small text size.
     */
    override var baseWidth: Float
        get() = super.baseWidth
        set(bw) {
            super.baseWidth = bw
            zoneLabel.setTextSize2(bw)
            eastingLabel.setTextSize2(bw)
            northingLabel.setTextSize2(bw)
        }

    /**
     * Returns the localized name of this overlay from the utm_grid string resource.
     */
    override fun getDescription2(ctx: Context): String {
        return ctx.getString(ResourceIdsH.utm_grid)
    }

    /**
     * Returns three times the difference between the order of magnitude of [extent]
     * and the order of magnitude of [step].
     */
    private fun zoneSpan(extent: Double, step: Double): Int =
        MathUtils.orderOfMagnitude(extent) * 3 - MathUtils.orderOfMagnitude(step) * 3

    /**
     * Returns the index of the first step, going from decade [decFactor] down to the 1s and
     * trying [zoneSteps] within each decade, that [value] is a multiple of, or -1 if none.
     */
    private fun findStepIndex(value: Double, decFactor: Int): Int {
        // The index counts tries: 0 to 2 for the top decade, 3 to 5 for the next, and so on. With
        // decFactor 6 and value 430000 the tries 1e6, 5e5, 2e5, 1e5, 5e4 and 2e4 fail and 1e4
        // divides it, giving 6; 500000 gives 1. Values that are not multiples of 2 or 5 return -1.
        var i = 0
        // Walk from most significant decade down to 1s
        for (exp in decFactor downTo 1) {
            for (step in zoneSteps) {
                // Is this step a nice round multiple for this magnitude?
                if (value % (10.0.pow(exp - 1) * step) == 0.0) {
                    return i
                }
                i++
            }
        }
        return -1
    }

    /**
     * Scales the step index to the marker levels by index / tcMaxIndex × 3, rounded: index 6 with
     * tcMaxIndex 9 gives 2, and -1 gives round(-0.33) = 0. A NaN ratio, as from 0/0, makes
     * roundToInt throw IllegalArgumentException, which onDraw's catch logs.
     */
    private fun computeLevel(a: Double, decFactor: Int, tcMaxIndex: Int): Int =
        (findStepIndex(a, decFactor) / tcMaxIndex.toFloat() * 3).roundToInt()

    /** Western longitude of the given UTM zone. */
    private fun zoneWestLongitude(zone: Int): Double = (zone - 1) * 6 - 180.0

    /**
     * For every zone whose 6° span overlaps the visible longitudes and every band, draws the zone
     * number and band letter at the centre of the projected cell.
     */
    private fun drawZoneLabels(canvas: Canvas, mapView: TiledMapView, top: Double, bottom: Double, left: Double, right: Double) {

        // ── Zone labels: one per visible zone and latitude band ──────────────────
        for (zone in 1..60) {
            // Zone 31 gives 0° and 6°; zone 60's east edge comes from zone 61, which is 180°.
            val lonWest = zoneWestLongitude(zone)
            val lonEast = zoneWestLongitude(zone + 1)
            // select all visible zones
            if (!(lonEast > left && lonWest < right))
                continue
            // get all latitude bands
            for (char in UtmConverter.bandLetters) {
                utmGrid.loadBandBounds(char, latLonBuffer)
                val north = latLonBuffer[1]
                val south = latLonBuffer[0]
                if (south > top && north < bottom)
                    continue

                var lonA = lonWest
                var lonB = lonEast
                // Adjust zone boundaries for special bands
                when (char) {
                    "V" -> { // Norway: zone 32 extends west, zone 31 narrowed
                        // In band V, zone 31 is narrowed to 0°–3° and zone 32 widened to 3°–12°.
                        if (zone == 31) lonB -= 3.0
                        else if (zone == 32) lonA -= 3.0
                    }

                    "X" -> { // Svalbard: zones 32, 34 and 36 don't exist
                        // break leaves the band loop, so zones 32, 34 and 36 get no label for X or
                        // any letter after it in bandLetters. The others widen: 31 to 0°–9°, 33 to
                        // 9°–21°, 35 to 21°–33° and 37 to 33°–42°.
                        if (zone == 32 || zone == 34 || zone == 36) break
                        if (zone == 33 || zone == 35 || zone == 37) lonA -= 3.0
                        if (zone == 31 || zone == 33 || zone == 35) lonB += 3.0
                    }
                }
                // The cell's north-west and south-east corners are written into startPoint and
                // screenPoint.
                mapView.zoomAt(north, lonA, startPoint, true)
                mapView.zoomAt(south, lonB, screenPoint, true)
                // RectF.centerX and centerY average the edges, so the centre is right even when
                // the projected corners are not in left-top order on a rotated map.
                drawRect.set(startPoint.x, startPoint.y, screenPoint.x, screenPoint.y)
                zoneLabel.setText3("$zone$char")
                zoneLabel.draw(canvas, drawRect.centerX(), drawRect.centerY(), 0f)
            }
        }
    }

    /**
     * True only for exact multiples of 100,000 m, for example 4,300,000 but not 4,350,000.
     */
    private fun isWholeHundredKm(a: Double) = a % 100000 == 0.0

    /**
     * Draws the UTM zone boundaries (including the Norway and Svalbard exceptions)
     * and the latitude band lines.
     */
    private fun drawGridLines(canvas: Canvas, mapView: TiledMapView, top: Double, bottom: Double, left: Double, right: Double) {
        // vertical lines
        for (tz in 1 until 61) {
            // Each zone's west edge is one boundary; with strict comparisons a boundary lying
            // exactly on the view edge is skipped.
            val lon = zoneWestLongitude(tz)

            if (!(lon > left && lon < right)) continue

            // Zones 1, 30 and 60 are drawn as a single line from 85° to -85°, not limited to the
            // band range.
            if (tz == 30 || tz == 1 || tz == 60) {
                mapView.zoomToBox(85.0, lon, -85.0, lon, startPoint, endPoint, true)
                drawLine(canvas, startPoint, endPoint, 0)
                continue
            }

            // Zones 32 to 37 have boundaries broken by the band X and, for 32, the band V
            // exceptions, so they are drawn as separate segments.
            if (tz in 32..37) {
                // band X bounds
                utmGrid.loadBandBounds("X", latLonBuffer)
                val bandXNorth = latLonBuffer[1]
                val bandXSouth = latLonBuffer[0]

                // Zone 32's west edge at 6° is left out inside band V, where the boundary moves to
                // 3°, and inside band X, where it moves to 9°.
                if (tz == 32) {
                    // band V bounds
                    utmGrid.loadBandBounds("V", latLonBuffer)
                    val bandVNorth = latLonBuffer[1]
                    val bandVSouth = latLonBuffer[0]
                    // from band X down to band V
                    mapView.zoomToBox(bandXSouth, lon, bandVNorth, lon, startPoint, endPoint, false)
                    drawLine(canvas, startPoint, endPoint, 0)
                    // from below band V to the lowest band limit
                    mapView.zoomToBox(bandVSouth, lon, southBound, lon, startPoint, endPoint, false)
                    drawLine(canvas, startPoint, endPoint, 0)
                    // shifted boundary within band V
                    val lonV = lon - 3.0
                    mapView.zoomToBox(bandVNorth, lonV, bandVSouth, lonV, startPoint, endPoint, false)
                    drawLine(canvas, startPoint, endPoint, 0)
                    // shifted boundary within band X
                    val lonX = lonV + 6.0
                    mapView.zoomToBox(bandXNorth, lonX, bandXSouth, lonX, startPoint, endPoint, false)
                    drawLine(canvas, startPoint, endPoint, 0)
                } else {
                    // from below band X to the lowest band limit
                    mapView.zoomToBox(bandXSouth, lon, southBound, lon, startPoint, endPoint, false)
                    drawLine(canvas, startPoint, endPoint, 0)
                    // Zones 33, 35 and 37 (12°, 24°, 36°) have no boundary inside band X, while 34
                    // and 36 get one 3° east of their edge, at 21° and 33°.
                    if (tz == 34 || tz == 36) {
                        // shifted boundary within band X
                        val lonX = lon + 3.0
                        mapView.zoomToBox(bandXNorth, lonX, bandXSouth, lonX, startPoint, endPoint, false)
                        drawLine(canvas, startPoint, endPoint, 0)
                    }
                }
            } else {
                // All other zones run from the southern to the northern band limit.
                mapView.zoomToBox(northBound, lon, southBound, lon, startPoint, endPoint, true)
                drawLine(canvas, startPoint, endPoint, 0)
            }
        }

        // horizontal lines
        val wL = min(mapViewBounds.getWest(), mapViewBounds.getEast())
        // wL and eL order the view's west and east edges, so each band line spans the full visible
        // width even when west is numerically larger than east.
        val eL = max(mapViewBounds.getWest(), mapViewBounds.getEast())
        // lower limit of each latitude band
        for (l in UtmConverter.bandLetters) {
            utmGrid.loadBandBounds(l, latLonBuffer)
            val bandSouth = latLonBuffer[0]
            // Only limits strictly inside the visible latitudes are drawn.
            if (bandSouth > bottom && bandSouth < top) {
                mapView.zoomToBox(bandSouth, wL, bandSouth, eL, startPoint, endPoint, true)
                drawLine(canvas, startPoint, endPoint, 0)
            }
        }
        // upper limit of the last band
        utmGrid.loadBandBounds(UtmConverter.bandLetters[UtmConverter.bandLetters.size - 1], latLonBuffer)
        // Bands share edges, so the south limits plus the top band's north limit give every band
        // line.
        val lastBandNorth = latLonBuffer[1]
        if (lastBandNorth > bottom && lastBandNorth < top) {
            mapView.zoomToBox(lastBandNorth, wL, lastBandNorth, eL, startPoint, endPoint, true)
            drawLine(canvas, startPoint, endPoint, 0)
        }
    }

    /**
     * Returns a rounded easting step that matches [labelTextSize] pixels along the map's
     * east-west axis at the screen center.
     */
    private fun lonStep(mapView: TiledMapView, labelTextSize: Float): Double {
        // Two probe points, half the span either side of the screen centre, are turned by the map
        // rotation to lie along the map's east-west axis and converted to UTM; niceStep rounds
        // their easting difference. A 100 px span at 12 m per pixel gives 1200 m, which becomes
        // 2000 when orderOfMagnitude(1200) is 3. screenRect and tmpUtm must be set by onDraw
        // first.
        val spOffset = labelTextSize / 2f
        val spA = screenRect.centerX()
        val spB = screenRect.centerY()

        // Project a point on the horizontal (E-W) screen axis
        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, spA, spB)

        rotatedPointA[0] = spA - spOffset
        rotatedPointA[1] = spB
        rotationMatrix.mapPoints(rotatedPointA)

        mapView.screenToGeo(rotatedPointA[0], rotatedPointA[1], tmpGeoPoint)
        // Each conversion target is seeded with the centre's UTM value before the cached
        // conversion.
        utmCornerA.set(tmpUtm)
        utmGrid.toUtmFromGeoPointCached(tmpGeoPoint, utmCornerA, true)
        rotatedPointB[0] = spOffset + spA
        rotatedPointB[1] = spB
        rotationMatrix.mapPoints(rotatedPointB)

        mapView.screenToGeo(rotatedPointB[0], rotatedPointB[1], tmpGeoPoint)
        utmCornerB.set(tmpUtm)
        utmGrid.toUtmFromGeoPointCached(tmpGeoPoint, utmCornerB, true)
        return niceStep(abs(utmCornerA.easting - utmCornerB.easting))
    }

    /**
     * Returns a rounded northing step that matches [labelTextSize] pixels along the map's
     * north-south axis at the screen center.
     */
    private fun latStep(mapView: TiledMapView, labelTextSize: Float): Double {
        // Same as lonStep but along the north-south axis, so the two probes differ in northing.
        val spOffset = labelTextSize / 2f
        val spA = screenRect.centerX()
        val spB = screenRect.centerY()

        // Project a point on the vertical (N-S) screen axis
        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, spA, spB)

        rotatedPointA[0] = spA
        rotatedPointA[1] = spB - spOffset
        rotationMatrix.mapPoints(rotatedPointA)

        mapView.screenToGeo(rotatedPointA[0], rotatedPointA[1], tmpGeoPoint)
        utmCornerA.set(tmpUtm)
        utmGrid.toUtmFromGeoPointCached(tmpGeoPoint, utmCornerA, true)
        rotatedPointB[0] = spA
        rotatedPointB[1] = spB + spOffset
        rotationMatrix.mapPoints(rotatedPointB)

        mapView.screenToGeo(rotatedPointB[0], rotatedPointB[1], tmpGeoPoint)
        utmCornerB.set(tmpUtm)
        utmGrid.toUtmFromGeoPointCached(tmpGeoPoint, utmCornerB, true)
        return niceStep(abs(utmCornerA.northing - utmCornerB.northing))
    }

    /**
     * Returns the smallest of 1, 2 or 5 times a decade that exceeds raw. With p = 3, raw 1234 has
     * ratio 1.234 < 5, so the decade is 1000, and 1234/2000 < 1 gives 2000; raw 6000 has ratio 6,
     * so the decade is 10000, which is returned at once.
     */
    private fun niceStep(raw: Double): Double {
        val p = max(0, MathUtils.orderOfMagnitude(raw))
        val base = 10.0.pow(p)
        // For p = 0 both branches test raw ≥ 5, since base is 1.
        val qualifies = if (p == 0 && raw >= 5.0) true else raw / base >= 5.0
        val decade = if (qualifies) base * 10.0 else base
        for (m in stepMultipliers) {
            if (raw / (decade * m) < 1.0) return decade * m
        }
        // Fallback when no multiplier gives a step above raw.
        return 1.0
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        // current center
        mapView.getMapCenter(tmpGeoPoint)
        val lon = tmpGeoPoint.longitude
        val lat = tmpGeoPoint.latitude

        mapView.getVisibleBoundingBox(mapViewBounds)
        val viewTop = mapViewBounds.getNorth()
        val viewBottom = mapViewBounds.getSouth()
        val viewLeft = mapViewBounds.getWest()
        val viewRight = mapViewBounds.getEast()
        val zoom = mapView.zoomLevel
        // Zone and band lines are drawn at every zoom.
        drawGridLines(c, mapView, viewTop, viewBottom, viewLeft, viewRight)

        // Zone and band labels at discrete zoom levels
        if (zoom in 4 until 6) {
            drawZoneLabels(c, mapView, viewTop, viewBottom, viewLeft, viewRight)
        }

        // bounds of the UTM zone containing the map center
        utmGrid.bboxForLatLon(lon, lat, gridBounds)

        // gridBounds is already filled when this early return skips the markers.
        if (zoom < 6) {
            return
        }

        // Anchors, pool and levels are per frame; stale entries would place labels from a previous
        // view.
        northingLabelCache.clear()
        eastingLabelCache.clear()
        labelPool.reset()
        levelCache.clear()

        val rotation = mapView.mapRotation

        // ── Grid markers ───────────────────────────────────────────────────────
        // visible rect
        mapView.invalidateRect(viewRect)
        // viewRect is filled by invalidateRect and copied into float form; lonStep and latStep use
        // its centre, and the marker loop uses it to reject off-screen points.
        screenRect.set(viewRect)

        try {
            // UTM position of the map center
            utmGrid.toUtmFromGeoPoint(tmpGeoPoint, utmCornerA)
            // tmpUtm keeps the centre's UTM position as the seed for every later cached conversion
            // in lonStep and latStep.
            tmpUtm.set(utmCornerA)

            // Part of the visible area that lies within the center's UTM zone
            paddedBox.copyFrom(mapViewBounds)
            paddedBox.extendIfIntersects(gridBounds)

            // UTM range covered by the corners of that area
            utmGrid.toUtmFromGeoPointCached(paddedBox.getNorthWest(tmpGeoPoint), utmCornerA, true)
            // The four corners are reduced to a min/max range because UTM lines do not follow
            // latitude and longitude, so any corner can hold an extreme value.
            var minN = utmCornerA.northing; var maxN = utmCornerA.northing
            var minE = utmCornerA.easting; var maxE = utmCornerA.easting
            utmGrid.toUtmFromGeoPointCached(paddedBox.getNorthEast(tmpGeoPoint), utmCornerA, true)
            minN = min(minN, utmCornerA.northing); maxN = max(maxN, utmCornerA.northing)
            minE = min(minE, utmCornerA.easting); maxE = max(maxE, utmCornerA.easting)
            utmGrid.toUtmFromGeoPointCached(paddedBox.getSouthEast(tmpGeoPoint), utmCornerA, true)
            minN = min(minN, utmCornerA.northing); maxN = max(maxN, utmCornerA.northing)
            minE = min(minE, utmCornerA.easting); maxE = max(maxE, utmCornerA.easting)
            utmGrid.toUtmFromGeoPointCached(paddedBox.getSouthWest(tmpGeoPoint), utmCornerA, true)
            minN = min(minN, utmCornerA.northing); maxN = max(maxN, utmCornerA.northing)
            minE = min(minE, utmCornerA.easting); maxE = max(maxE, utmCornerA.easting)

            val stepE = lonStep(mapView, labelTextSize)
            val stepN = latStep(mapView, labelTextSize)
            // Start is rounded down and end up to a step multiple: minN 4,312,400 with stepN 2000
            // gives 4,312,000, and maxN 4,331,100 gives 4,332,000. The loops stop before the end
            // value.
            val startN = MathUtils.floorToMultiple(minN, stepN)
            val endN = MathUtils.ceilToMultiple(maxN, stepN)
            val startE = MathUtils.floorToMultiple(minE, stepE)
            val endE = MathUtils.ceilToMultiple(maxE, stepE)
            // decFactor is the order of magnitude of the largest northing or easting, so
            // findStepIndex starts its search at that decade.
            val decFactorN = MathUtils.orderOfMagnitude(maxN)
            val tcMaxIndexN = zoneSpan(maxN, stepN)                       // number of magnitudes spanned
            val decFactorE = MathUtils.orderOfMagnitude(maxE)
            val tcMaxIndexE = zoneSpan(max(startE, endE), stepE)

            // loop northing/easting
            var n = startN
            // Rows ascend in northing and columns in easting, so the first anchor stored per key
            // comes from the lowest-northing on-screen marker of a column and the lowest-easting
            // one of a row.
            while (n < endN) {
                val northing = n
                // A row's level is computed once per row, while each column's level is memoised in
                // levelCache.
                val levelNorth = computeLevel(northing, decFactorN, tcMaxIndexN)
                val whkm = isWholeHundredKm(northing)
                var e = startE
                while (e < endE) {
                    val easting = e

                    utmCornerA.northing = northing
                    utmCornerA.easting = easting
                    utmGrid.toLatLon(utmCornerA, tmpLatLon)

                    // Both tests are needed: the box limits points to the computed area, while on
                    // a rotated view parts of the box lie off screen.
                    if (paddedBox.containsPoint(tmpLatLon)) {

                        mapView.zoomAt(tmpLatLon.y, tmpLatLon.x, startPoint, true)
                        if (screenRect.contains(startPoint.x, startPoint.y)) {

                            val levelEast: Int = if (levelCache.containsKey(easting)) levelCache[easting]!!
                            else {
                                val rawEast = computeLevel(easting, decFactorE, tcMaxIndexE)
                                levelCache[easting] = rawEast
                                rawEast
                            }

                            // A point takes the level of its less round coordinate; a northing at
                            // level 0 with an easting at level 2 gives level 2.
                            val level = max(levelNorth, levelEast)
                            // Only 100 km intersections at level 0 get the cross; every other
                            // point gets a circle.
                            if (whkm && isWholeHundredKm(easting) && level == 0) markerRenderer.drawcross(c, startPoint, circleRadii[0], rotation, getPaint(0))
                            else drawCircleMarker(c, startPoint, level)

                            // containsKey also counts a null pooled value as taken, so a key is
                            // filled only once per frame.
                            if (!northingLabelCache.containsKey(northing)) {
                                val label = labelPool.next() as CachedLabel?
                                label?.update(utmCornerA, latLonBuffer, startPoint)
                                northingLabelCache[northing] = label
                            }

                            if (!eastingLabelCache.containsKey(easting)) {
                                val label = labelPool.next() as CachedLabel?
                                label?.update(utmCornerA, latLonBuffer, startPoint)
                                eastingLabelCache[easting] = label
                            }
                        }
                    }
                    e += stepE
                }
                n += stepN
            }

            // co is |sin(2 × rotation)|: 0 at 0°, 90° and 180°, and 1 at 45° and 135°. It widens
            // the label offsets when the map is turned diagonally.
            val co = abs(sin(rotation * 2f * 0.017453292519943295)).toFloat()

            // ── Easting labels, one northing step below the first marker row ─────
            val eastingOffset = dotRadius + baseWidth * 3 * co
            // Label steps use dashLength, so labels go only on the marker columns whose easting
            // key exactly matches a stored anchor.
            val eastingStep = lonStep(mapView, dashLength)
            // Ceil and floor keep label values inside minE..maxE, unlike the marker range, which
            // is rounded outward.
            val firstEasting = MathUtils.ceilToMultiple(minE, eastingStep)
            val lastEasting = MathUtils.floorToMultiple(maxE, eastingStep)
            var minLocCornerY = Float.MAX_VALUE
            var easting = firstEasting
            while (easting <= lastEasting) {
                val localLabel = eastingLabelCache[easting]
                if (localLabel != null) {
                    val lc = localLabel.utmCoord
                    // Shifts the anchor's copy one northing step south in place; the projected
                    // position of that shifted coordinate is where the label goes.
                    lc.northing = lc.northing - abs(stepN)
                    utmGrid.toLatLon(localLabel.utmCoord, tmpLatLon)
                    mapView.zoomAt(localLabel.geoPoint.latitude, localLabel.geoPoint.longitude, startPoint, true)
                    // project the shifted position to screen coords
                    mapView.zoomAt(tmpLatLon.y, tmpLatLon.x, endPoint, true)
                    eastingLabel.arrowOffset = eastingOffset
                    // nf prints whole metres, for example 432000.
                    eastingLabel.setText3(nf.format(easting))
                    eastingLabel.draw(c, endPoint.x, endPoint.y, mapView.mapRotation)
                    minLocCornerY = min(minLocCornerY, endPoint.y)
                }
                easting += eastingStep
            }

            // ── Northing labels, one easting step left of the first marker column ──
            val northingOffset = gapLength + co * (3 * baseWidth)
            // Northing labels mirror the easting ones: northings spaced by a dashLength-based
            // step, each placed one easting step west of its row's anchor and offset by gapLength
            // plus the rotation term.
            val northingStep = latStep(mapView, dashLength)
            val firstNorthing = MathUtils.ceilToMultiple(minN, northingStep)
            val lastNorthing = MathUtils.floorToMultiple(maxN, northingStep)

            var northing = firstNorthing
            while (northing <= lastNorthing) {
                val localLabel = northingLabelCache[northing]
                if (localLabel != null) {
                    val lc = localLabel.utmCoord
                    lc.easting = lc.easting - abs(stepE)
                    utmGrid.toLatLon(localLabel.utmCoord, tmpLatLon)
                    mapView.zoomAt(localLabel.geoPoint.latitude, localLabel.geoPoint.longitude, startPoint, true)
                    // project the shifted position to screen coords
                    mapView.zoomAt(tmpLatLon.y, tmpLatLon.x, endPoint, true)
                    northingLabel.arrowOffset = northingOffset
                    northingLabel.setText3(nf.format(northing))
                    northingLabel.draw(c, endPoint.x, endPoint.y, mapView.mapRotation)
                }
                northing += northingStep
            }
            // ── Zone label, clamped to the view ───────────────────────────────────
            hemisphereLabel.setText3(utmCornerA.zoneString())
            // The label is anchored at paddedBox's north-west corner and then clamped: x = -50
            // becomes minX, and x = 2000 on a 1080 px view with marginEdge 16 becomes 1064. If the
            // view is narrower than minX plus marginEdge, the upper bound wins.
            mapView.zoomAt(paddedBox.getNorth(), paddedBox.getWest(), startPoint, true)

            // The cast needs mapView to be a View; after it Kotlin smart-casts mapView, so height
            // below reads the View property.
            startPoint.x = min((mapView as View).width - marginEdge, max(minX, startPoint.x))
            startPoint.y = min(mapView.height - marginEdge, max(minY, startPoint.y))

            hemisphereLabel.draw(c, startPoint.x, startPoint.y, 0f)

        } catch (ex: IllegalArgumentException) {
            // Any IllegalArgumentException from the block is logged, and the rest of this frame's
            // markers and labels are skipped; the grid lines and zone labels drawn above remain.
            AppLog.logErrorTagged(ex)
        }
    }

    companion object {
        const val MAX_GRID_LEVEL = 8

        // ── Integer formatter (no decimal places) ─────────────────────────────
        private val nf: DecimalFormat = DecimalFormat("0")
    }
}
