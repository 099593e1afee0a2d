/*
 * Runs a route-editing session as an appcompat action mode, with every edit delegated to the route
 * overlay that the activity's overlay manager holds. startActionMode triggers onCreateActionMode,
 * which builds the menu, resets the overlay and loads the stored route's points when routeId is
 * set. Menu clicks and touch events are forwarded to the overlay and followed by a map refresh.
 * save writes the points through RouteDatabase, and onDestroyActionMode clears the points and
 * removes the overlay.
 */
package app.mapui

import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import app.db.RouteDatabase
import app.route.GeoPoint
import app.route.RouteInfo
import app.route.RouteResult
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteEditOverlay
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.WayPoint

/**
 * Draw a route by hand on the map, or edit a stored one ([routeId]): a tap adds a point after the selected one, a
 * tap on a point selects it, dragging moves it; the action bar undoes, deletes the selected point and saves the
 * route to `routes.db` (`RouteEditOverlay` draws and edits the points).
 */
class EditRouteMode(private val activity: TileMapActivity, val routeId: Long = -1L) : ActionMode.Callback {

    /**
     * True from onCreateActionMode until onDestroyActionMode.
     */
    var isActive = false
        private set

    private var actionMode: ActionMode? = null

    private var dragging = false

    private val mapView get() = activity.getMapView()

    /**
     * Looked up again on each access; null when the manager holds no overlay of that type or it is
     * not a RouteEditOverlay.
     */
    private val overlay: RouteEditOverlay?
        get() = activity.orCreateMapoverlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.P2P_ROUTE_PREVIEW) as? RouteEditOverlay

    fun startActionMode() {
        actionMode = activity.startSupportActionMode(this)
    }

    fun finishActionMode() {
        actionMode?.finish()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        isActive = true
        mode.setTitle(if (routeId == -1L) R.string.route_new else R.string.route_edit)
        // Each item's id is the same string resource that labels it, and onActionItemClicked
        // matches on that id.
        menu.add(0, R.string.route_undo, 0, R.string.route_undo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, R.string.route_delete_point, 0, R.string.route_delete_point).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, R.string.route_save, 0, R.string.route_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Without the overlay the mode still opens with its menu, but nothing can be edited.
        val ov = overlay ?: return true
        ov.setMapViewProvider(object : RouteEditOverlay.MapViewProvider {
            override fun provideMapView() = mapView
        })
        // Clearing first keeps points from an earlier session out of both a new and an edited
        // route.
        ov.clearAllPoints(mapView)
        if (routeId != -1L) {
            val points = RouteDatabase.getOrCreate(activity).getRoutePoints(routeId)
            ov.setRoute(points, routeId)
            if (points.isNotEmpty()) mapView.moveMap(points[0].latitude, points[0].longitude, 0f, 0f, true)
        }
        mapView.refresh()
        return true
    }

    /**
     * Returns false because the menu never changes after onCreateActionMode.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val ov = overlay ?: return false
        when (item.itemId) {
            R.string.route_undo -> ov.undo()
            R.string.route_delete_point -> ov.deleteSelectedPoint(mapView)
            // A failed save (fewer than 2 points) leaves the mode open so the user can add more
            // points.
            R.string.route_save -> if (save(ov)) mode.finish()
            else -> return false
        }
        mapView.refresh()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        isActive = false
        actionMode = null
        overlay?.clearAllPoints(mapView)
        activity.orCreateMapoverlayManager.removeOverlay(MapOverlayManager.OVERLAY_TYPES.P2P_ROUTE_PREVIEW)
        mapView.refresh()
    }

    /** Stores the drawn points: a new route under a free name, or the edited route's points. */
    private fun save(ov: RouteEditOverlay): Boolean {
        // The points are copied into a new list before they are stored.
        val points = ArrayList(ov.routePoints)
        if (points.size < 2) {
            Toast.makeText(activity, R.string.route_too_few_points, Toast.LENGTH_LONG).show()
            return false
        }
        val db = RouteDatabase.getOrCreate(activity)
        val existing = if (routeId != -1L) db.getRoute(routeId) else null
        // When routeId is set but no stored route is found, the points are saved as a new route
        // instead.
        if (existing != null) {
            db.updateRoute(existing, points)
        } else {
            val info = RouteInfo(db.uniqueName(activity.getString(R.string.route)))
            // The bounding box comes from the same points, and the list is passed for both point
            // arguments.
            db.saveRoute(RouteResult(info, BBox84.fromPoints(points), points, points))
        }
        Toast.makeText(activity, R.string.route_saved, Toast.LENGTH_SHORT).show()
        return true
    }

    /** A tap on the map: selects a point or adds one. */
    fun onMapTap(x: Float, y: Float): Boolean = false

    fun onMapLongPress(e: MotionEvent): Boolean = overlay?.onTap(e, mapView) ?: false

    /** Drags a point of the route. */
    fun onMapTouchEvent(e: MotionEvent): Boolean {
        val ov = overlay ?: return false
        // ACTION_MASK drops the pointer index, so the ACTION_POINTER_* variants match none of
        // these branches.
        when (e.action and MotionEvent.ACTION_MASK) {
            // A drag starts only when the overlay accepts the touch-down position, for example
            // when it is on a point.
            MotionEvent.ACTION_DOWN -> dragging = ov.onDragStart(e.x, e.y, mapView)
            MotionEvent.ACTION_MOVE -> if (dragging) return ov.onTouchDrag(e, mapView)
            // The final position goes to the overlay so the point ends where the finger lifted.
            // The result reports whether a drag took place.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val was = dragging
                dragging = false
                if (was) ov.onTouchDrag(e, mapView)
                return was
            }
        }
        return dragging
    }

    /** A touched waypoint or location becomes the next route point. */
    fun centerOnPoint(gp: GeoPoint, animate: Boolean) {
        // Appends the point to the route; the map view is not moved.
        overlay?.addPoint(mapView, AGeoPoint(gp.latitude, gp.longitude))
        mapView.refresh()
    }

    fun routeToWayPoint(wp: WayPoint) = centerOnPoint(wp.getGeoPoint(), false)
}
