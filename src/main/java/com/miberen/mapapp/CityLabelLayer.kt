/*
 * Draws city names from a local cities database as outlined text labels on the map, plus a count
 * of the loaded cities near the bottom-left corner. Each onDraw first calls updateCities, which
 * starts a reload only when the zoom level changed or the center moved more than 0.2° since the
 * last load. A reload runs on a background thread that queries up to 50 cities inside the visible
 * bounding box. It then swaps them into the shared cities list under a lock on that list, which
 * onDraw also holds while drawing.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import kotlin.math.abs
import com.miberen.mapapp.R.dimen as DimenRes
import app.route.FloatPoint
import app.util.logErrorTagged

class CityLabelLayer(ctx: Context) : MapLayer() {

    /**
     * Read by the companion's loadCities on the load thread, not only by drawing code.
     */
    private val database = CitiesDatabase.getOrCreate(ctx.applicationContext).database

    private class City(val label: String, val lat: Double, val lon: Double)

    private val labelPaint: Paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = ctx.resources.getDimension(DimenRes.labelTextSize)
        color = Color.BLACK
        typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * The copy keeps text size, alignment, typeface and antialiasing, so the white stroke lines up
     * with the black fill; only style, width, color and alpha change.
     */
    private val outlinePaint: Paint = Paint(labelPaint).apply {
        strokeWidth = 1f
        style = Paint.Style.STROKE
        color = Color.WHITE
        alpha = 204
    }

    /**
     * Reused for every label's screen position instead of allocating a point per city.
     */
    private val tmpPoint = FloatPoint()

    /**
     * Guarded by synchronized(cities): loadCities replaces its whole content, and onDraw iterates
     * it.
     */
    private val cities = ArrayList<City>()

    private var lastCenterLat: Double = 0.0
    private var lastCenterLon: Double = 0.0

    /**
     * Starts at -1, so the first updateCities call sees a zoom change and loads, as long as the
     * map never reports zoom -1.
     */
    private var lastZoom: Int = -1

    private var loadThread: Thread? = null

    private val viewBox  = BBox84()
    private val centerPoint = AGeoPoint()

    /**
     * zoomAt writes the city's screen position into tmpPoint; with Align.CENTER the text is
     * centered horizontally on that point, and the outline is drawn after the fill.
     */
    private fun drawCityLabel(canvas: Canvas, mapView: TiledMapView, city: City) {
        mapView.zoomAt(city.lat, city.lon, tmpPoint, true)
        canvas.drawText(city.label, tmpPoint.x, tmpPoint.y, labelPaint)
        canvas.drawText(city.label, tmpPoint.x, tmpPoint.y, outlinePaint)
    }

    override fun getDescription2(ctx: Context): String {
        return "Cities DB"
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        updateCities(mapView)

        // The count sits one text size from the left and three text sizes above the bottom; for
        // example textSize 30 and height 1000 give (30, 910).
        val txtX = labelPaint.textSize
        val txtY = (mapView as View).height - 3 * labelPaint.textSize
        c.drawText("#${cities.size}", txtX, txtY, labelPaint)

        // Holding the lock keeps loadCities from clearing or refilling the list mid-iteration.
        synchronized(cities) {
            if (cities.isNotEmpty()) {
                for (city in cities) {
                    drawCityLabel(c, mapView, city)
                }
            }
        }
    }

    private fun updateCities(mapView: TiledMapView) {
        mapView.getMapCenter(centerPoint)

        val centerLat = centerPoint.latitude
        val centerLon = centerPoint.longitude
        val zoom = mapView.zoomLevel

        // reload only when the zoom level changed or the center latitude or longitude moved more than 0.2°
        if (lastZoom != zoom || abs(centerLat - lastCenterLat) > 0.2 || abs(centerLon - lastCenterLon) > 0.2) {
            mapView.getVisibleBoundingBox(viewBox)
            startLoading(viewBox)

            // The last values are updated only when a load starts, so small moves add up until
            // they pass 0.2° from the last loaded center.
            lastCenterLat = centerLat
            lastCenterLon = centerLon
            lastZoom = zoom
        }
    }

    private fun startLoading(box: BBox84) {
        // join makes the caller wait until the previous load ends, so its list swap cannot land
        // after the new one; if join is interrupted, the error is logged and the new thread still
        // starts.
        loadThread?.apply {
            if (this.isAlive) {
                try {
                    interrupt()
                    join()
                } catch (e: InterruptedException) {
                    logErrorTagged(e)
                }
            }
        }
        // Inside the lambda, this is the layer, which loadCities needs for the database and the
        // list.
        loadThread = Thread { loadCities(box, this) }.apply { start() }
    }

    companion object {

        private fun loadCities(box: BBox84, layer: CityLabelLayer) {
            val tmpList = ArrayList<City>()
            val cols = arrayOf("label", "lat", "lon")
            val selArgs = Array(4) { "" }

            val nwPoint = AGeoPoint()
            box.getNorthWest(nwPoint)
            val sePoint = AGeoPoint()
            box.getSouthEast(sePoint)

            // The NW latitude is the upper bound and the SE latitude the lower one, while the NW
            // longitude is the lower bound and the SE longitude the upper one; a box N 50, S 48, W
            // 8, E 11 selects 48–50 latitude and 8–11 longitude.
            selArgs[0] = nwPoint.latitude.toString()
            selArgs[1] = sePoint.latitude.toString()
            selArgs[2] = nwPoint.longitude.toString()
            selArgs[3] = sePoint.longitude.toString()
            // The final "50" caps the result at 50 rows, and no order is given; use closes the
            // cursor, and a null or empty cursor leaves tmpList empty.
            layer.database.query(
                "cities",
                cols,
                "lat <=? AND lat >=? AND lon >=? AND lon <=?",
                selArgs,
                null,
                null,
                null,
                "50"
            ).use { c ->
                if (c?.moveToFirst() == true) {
                    do {
                        val city = City(
                            c.getString(c.getColumnIndex("label")),
                            c.getDouble(c.getColumnIndex("lat")),
                            c.getDouble(c.getColumnIndex("lon"))
                        )
                        tmpList.add(city)
                    } while (c.moveToNext())
                }
            }

            // The list is built outside the lock, so the lock covers only the swap; an empty
            // result still clears the labels.
            synchronized(layer.cities) {
                layer.cities.clear()
                layer.cities.addAll(tmpList)
            }
        }
    }
}
