/*
 * Draws an elevation profile for a two-point segment on a SurfaceView, using a dedicated render
 * thread. The surface callbacks drive that thread: surfaceCreated builds it, surfaceChanged
 * records the view size and starts it, and surfaceDestroyed stops and joins it before closing the
 * elevation reader. Each pass of the thread's loop rebuilds the line and fill paths only when the
 * segment has changed, by sampling elevations along the geodesic. It then paints both paths. The
 * segment and the elevation file come from outside through two public properties.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.content.ContextCompat
import app.route.FloatPoint
import app.route.GeoLine
import app.util.GeodesicCalculator
import app.util.AppLog
import app.util.ElevationReader
import app.util.GeoDistance
import app.util.lineTo
import app.util.moveTo
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.R.color as ColorRes
import java.io.File

class ElevationProfileSurfaceView(ctx: Context, attrs: AttributeSet?) : SurfaceView(ctx, attrs),
    SurfaceHolder.Callback {

    private val appContext = ctx.applicationContext

    /**
     * Compared against the thread's private copy on every pass, so assigning a segment that isn't
     * equal to it triggers a rebuild. While this is null, a flat line is drawn at mid-height.
     */
    var profileSegment: GeoLine? = null
    /**
     * Dereferenced with !! during sampling, so it has to be set before a non-null segment is
     * drawn.
     */
    var srtmFileCache: File? = null

    private var renderThread: ProfileRenderThread? = null

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var halfWidth = 0f
    private var halfHeight = 0f

    private val elevationReader = ElevationReader()
    private val distanceCalculator = GeoDistance()
    private val profileSampler = GeodesicCalculator.LocationGeodesic()

    init {
        holder.addCallback(this)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        viewWidth = width.toFloat()
        viewHeight = height.toFloat()
        halfWidth = viewWidth / 2f
        halfHeight = viewHeight / 2f

        // Setting running before start matters: with running still false, run would exit at once.
        // A new thread is built on every surfaceCreated, so only a NEW thread gets started.
        renderThread?.enable()
        if (renderThread?.state == Thread.State.NEW) renderThread?.start()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        renderThread = ProfileRenderThread(holder)
    }

    /**
     * Retries until join finishes without interruption. The reader is closed only after the thread
     * has ended, so no sample reads from a closed reader.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        var retry = true
        while (retry) {
            try {
                renderThread?.setRunning(false)
                renderThread?.join()
                elevationReader.close()
                retry = false
            } catch (e: InterruptedException) {
                AppLog.logError(e)
            }
        }
    }

    private inner class ProfileRenderThread(private val holder: SurfaceHolder) : Thread() {

        private var running = false

        private var segmentLength = 0.0

        private var lastSegment: GeoLine? = null

        private val linePaint = Paint().apply {
            strokeWidth = resources.getDimension(DimenRes.profileStrokeWidth)
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(appContext, ColorRes.profileLineColor)
        }

        private val fillPaint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.parseColor("#33126f00")
        }

        private val profilePath = Path()
        private val fillPath = Path()
        private val scaleMatrix = Matrix()

        private val geoPoint = AGeoPoint(0.0, 0.0)
        private val screenPoint = FloatPoint(0f, 0f)
        /**
         * Lower bound for the vertical scale. Paths are built against this value and only ever
         * shrunk to fit taller profiles.
         */
        private var elevationRange = 200.0

        fun enable() {
            running = true
        }

        fun setRunning(setRunning: Boolean) {
            running = setRunning
        }

        override fun run() {
            while (running) {
                if (holder.surface.isValid) {
                    updateProfilePath()

                    // Uses a hardware canvas from API 26 on and lockCanvas below that. A null
                    // canvas skips the frame.
                    val cnvs: Canvas? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) holder.lockHardwareCanvas() else holder.lockCanvas()
                    if (cnvs != null) {
                        // The background goes down first, then the fill, with the line on top.
                        cnvs.drawARGB(153, 0, 0, 0)
                        cnvs.drawPath(fillPath, fillPaint)
                        cnvs.drawPath(profilePath, linePaint)

                        holder.unlockCanvasAndPost(cnvs)
                    }
                }
            }
        }

        // maps a distance along the segment and an elevation to view coordinates
        private fun toScreen(x: Double, z: Double, p: FloatPoint) {
            // With segmentLength 1000 and viewWidth 500, x = 250 maps to 125. With viewHeight 400
            // and range 200, z = 100 maps to y = 200, and z = 0 maps to the bottom edge.
            p.x = (x / segmentLength * viewWidth).toFloat()
            p.y = viewHeight - (z / elevationRange * viewHeight).toFloat()
        }

        private fun updateProfilePath() {
            // Inequality here goes through GeoLine's equality check against the copy stored by
            // setLine. While the segment is null, the flat line is rebuilt on each pass.
            if (lastSegment == null || lastSegment != profileSegment) {
                fillPath.reset()
                profilePath.reset()
                if (profileSegment != null) {
                    // The fill starts at the bottom-left corner, so closing it runs along the
                    // baseline.
                    fillPath.moveTo(0f, viewHeight)
                    val start = profileSegment!!.p0
                    val end = profileSegment!!.p1
                    segmentLength = distanceCalculator.distanceBetween(start, end)
                    val bearing = distanceCalculator.bearingOf(start, end)
                    // For a length of 1000 the step is 20, and the loop samples about d = 0, 20,
                    // …, 1020, which is one step past the end.
                    val step = segmentLength / 50.0
                    var counter = 0
                    var d = 0.0
                    // Starting at elevationRange means the scale factor below can never exceed 1.
                    var highest = elevationRange
                    while (d <= segmentLength + step) {
                        profileSampler.destinationFrom(start, d, bearing, geoPoint)
                        val z = elevationReader.elevationAt(srtmFileCache!!, geoPoint)
                        highest = maxOf(highest, z)
                        toScreen(d, z, screenPoint)

                        if (counter++ == 0) profilePath.moveTo(screenPoint) else profilePath.lineTo(screenPoint)
                        fillPath.lineTo(screenPoint)
                        d += step
                        // A zero-length segment gives a step of 0. This stops the loop after a
                        // single sample.
                        if (step <= 0.0) break
                    }

                    fillPath.lineTo(viewWidth, viewHeight)
                    fillPath.close()
                    // the scale reaches up to the profile's highest point: the paths drawn for 200 m, squeezed to the baseline
                    if (highest > elevationRange) {
                        // With highest = 400, the scale is 0.5 about (0, viewHeight). A point at z
                        // = 400 was built at y = −400 on a 400-high view and lands at y = 0, the
                        // top edge.
                        scaleMatrix.setScale(1f, (elevationRange / highest).toFloat(), 0f, viewHeight)
                        profilePath.transform(scaleMatrix)
                        fillPath.transform(scaleMatrix)
                    }

                    // A single GeoLine is reused as the copy and overwritten in place.
                    if (lastSegment == null) {
                        lastSegment = GeoLine()
                    }
                    lastSegment!!.setLine(profileSegment!!)
                } else {
                    profilePath.moveTo(0f, halfHeight)
                    profilePath.lineTo(viewWidth, halfHeight)
                }
            }
        }
    }
}
