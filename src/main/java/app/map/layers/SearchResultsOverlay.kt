/*
 * Keeps the results of a place search and draws one marker per result, highlighting the result
 * held as selected. setResults replaces the whole list, and removeResult drops one result and
 * clears the selection if it was that one. Changes to the list and the drawing lock the overlay,
 * so a redraw never sees a half-replaced list.
 */
package app.map.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.WaypointIconFactory
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.search.SearchResult
import app.route.FloatPoint

/**
 * Draws the results of a place search as markers; the selected result is drawn highlighted.
 */
class SearchResultsOverlay(ctx: Context) : MapLayer() {

    private val icon = WaypointIconFactory(ctx).getIcon(WaypointIconFactory.TrackIconType.WAYPOINT_ORANGE)
    private val results = ArrayList<SearchResult>()
    /**
     * Scratch point reused for every result in onDraw, filled by zoomAt before the icon is drawn
     * at its x and y.
     */
    private val point = FloatPoint()

    var selectedResult: SearchResult? = null
        private set

    @Synchronized
    fun setResults(results: List<SearchResult>) {
        this.results.clear()
        this.results.addAll(results)
    }

    @Synchronized
    fun removeResult(result: SearchResult) {
        results.remove(result)
        if (selectedResult == result) selectedResult = null
    }

    fun setSelectedResult(result: SearchResult?) {
        selectedResult = result
    }

    @Synchronized
    override fun onDraw(c: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        for (r in results) {
            mapView.zoomAt(r.latitude, r.longitude, point, false)
            icon?.draw(c, point.x, point.y, 1f, r == selectedResult)
        }
    }
}
