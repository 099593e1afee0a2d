/*
 * Draws the current FeatureCollection onto a canvas in a fixed order: polygons, then
 * multipolygons, lines, other objects and nodes. Later groups paint over earlier ones, and each
 * group is gated by its own show flag. Nothing is drawn until setLayer supplies a non-empty layer.
 * Each frame refreshes one view box from the map view and passes it, with one reused Path, to
 * every feature, so no per-frame allocation is needed.
 */
package app.geo.features

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.model.BBox84

class OverlayDrawer {
    private var layer: FeatureCollection? = null
    private var highlight = false
    private var showOverlays = true
    private var showPoints = true
    private var showLines = true
    private var showPolygons = true
    private var showMultiPolygons = true
    private val viewBox = BBox84()
    private val reusePath = Path()

    fun draw(
        c: Canvas,
        mapView: TiledMapView,
        matrix: Matrix?
    ) {
        layer?.let { layer ->
            if (!layer.isEmpty) {
                // viewBox is one field refilled every frame. A feature that keeps it, as
                // PolylineOverlay does for hit testing, sees it change with each later frame.
                mapView.getVisibleBoundingBox(viewBox)
                viewBox.normalize()

                if (showPolygons) {
                    layer.polygons.forEach {
                        it.draw(c, mapView, viewBox, reusePath, highlight)
                    }
                }

                if (showMultiPolygons) {
                    layer.multiPolygons.forEach {
                        it.draw(c, mapView, viewBox, reusePath, highlight)
                    }
                }

                if (showLines) {
                    layer.paths.forEach {
                        it.draw(c, mapView, viewBox, reusePath, highlight)
                    }
                }

                // point-like features need no reusable path
                if (showPoints) {
                    // Points and nodes receive Unit as obj; draw overrides such as PointOverlay's
                    // cast obj to Unit.
                    layer.otherObjects.forEach {
                        it.draw(c, mapView, viewBox, Unit, highlight)
                    }
                }

                if (showOverlays) {
                    layer.nodes.forEach {
                        it.draw(c, mapView, viewBox, Unit, highlight)
                    }
                }
            }
        }
    }

    fun setHighlight(highlight: Boolean) {
        this.highlight = highlight
    }

    fun setLayer(layer: FeatureCollection?) {
        this.layer = layer
    }
}
