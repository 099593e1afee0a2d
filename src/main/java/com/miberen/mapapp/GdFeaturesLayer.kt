/*
 * Draws a polyline of segment points with an anti-aliased black paint whose width comes from the
 * stroke_width dimension, then draws a GDFeaturesOverlay on top. The overlay is fed from a
 * FeatureCollection it was given at construction. addFeature replaces that collection's contents
 * with one object. Until setSegmentPoints has been called, onDraw returns at once, so neither the
 * path nor the features are drawn.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

import androidx.core.content.ContextCompat

import com.miberen.mapapp.layers.GDFeaturesOverlay
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.BBox84
import app.geo.features.FeatureCollection
import app.geo.features.Overlay
import app.route.GeoPoint
import app.util.PathGeometry

/**
 * Layer drawing a list of segment points together with a single features object on the map.
 *
 * @param ctx The context.
 */
class GdFeaturesLayer(ctx: Context) : MapLayer() {

    private val paint: Paint
    private val renderer = PathGeometry()
    private val bbox = BBox84()
    private val overlay: GDFeaturesOverlay
    private val featureStore: FeatureCollection
    private var segmentPoints: ArrayList<out GeoPoint>? = null

    init {
        paint = Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(R.dimen.stroke_width)
            color = ContextCompat.getColor(ctx, R.color.black)
        }

        overlay = GDFeaturesOverlay(ctx)
        featureStore = FeatureCollection().also { overlay.addFeatures(it) }
    }

    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        // The visible bounding box is refreshed into the reused bbox before each drawSegments
        // call. The elvis return skips the overlay as well when no points are set.
        segmentPoints?.also {
            mapView.getVisibleBoundingBox(bbox)
            renderer.drawSegments(c, mapView, bbox, it, paint, null)
        } ?: return

        overlay.onDraw(c, mapView, drawTarget, matrix)
    }

    fun addFeature(gdObject: Overlay) {
        // Clearing first keeps only the most recently added object.
        featureStore.clear()
        featureStore.addObject(gdObject)
    }

    fun setSegmentPoints(segmentPoints: ArrayList<out GeoPoint>) {
        this.segmentPoints = segmentPoints
    }
}
