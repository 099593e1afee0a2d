/*
 * Runs the measuring action mode. onCreateActionMode resets the shared MeasureOverlay, makes this
 * object its measureCallback, and may fill it from a stored measurement or from waypoints loaded
 * in the background. Taps and drags then go to the overlay. After each change, updateValueViews
 * asks the overlay for a MeasureResult and writes it into the action bar's title and subtitle.
 * Menu items switch between path and area, save into MeasurementDb, or open the stored list and
 * the unit dialogs. onDestroyActionMode clears the overlay's points and history, so the overlay
 * holds the measurement only while the mode is alive.
 */
package com.miberen.mapapp.actionmodes

import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.lifecycleScope
import app.db.MeasurementDb
import app.db.WayPointRepository
import app.route.GeoPoint
import app.route.RecordedTrack
import app.util.Measure
import app.util.TrackDialogs
import app.util.UnitFormatter
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.MeasureCallback
import com.miberen.mapapp.MeasureOverlay
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StoredMeasurementsFragment
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.dlg.ExpandableListViewDialogFragment
import com.miberen.mapapp.model.AGeoPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The map's measuring mode as [com.miberen.mapapp.MapActionController] drives it: taps add points to the
 * [MeasureOverlay] (the path or area drawn with its segment lengths), a point can be dragged, the action bar shows
 * the length (path) or area and perimeter (area) and offers path/area, save (`measurements.db`, [MeasurementDb]) and
 * the stored measurements ([StoredMeasurementsFragment]). [routeId] is a stored measurement to show and edit,
 * [wpIds] waypoints to measure between.
 */
class MeasureActionModeCallback(
    private val activity: TileMapActivity,
    val routeId: Long,
    private val wpIds: LongArray? = null
) : ActionMode.Callback, MeasureCallback {

    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; only this class can change it.
     */
    var isActive = false
        private set

    /**
     * Style handed to every length formatting in updateValueViews, for both the path length and
     * the area perimeter; a null value is passed on unchanged.
     */
    var pathCalculator: UnitFormatter.Style? = null

    /**
     * Style handed to the area formatting in updateValueViews; used only when the measurement is
     * an area.
     */
    var areaCalculator: UnitFormatter.Style? = null

    /**
     * Holds the mode that startSupportActionMode returned and is null again after
     * onDestroyActionMode; updateValueViews returns early while it is null, and loadStored
     * finishes the mode through it.
     */
    private var actionMode: ActionMode? = null

    /**
     * True from an ACTION_DOWN for which startDrag reported a point until the following UP or
     * CANCEL; it decides whether MOVE events go to the overlay.
     */
    private var dragging = false

    /**
     * Passed to every computeMeasurement call in updateValueViews.
     */
    private val result = MeasureOverlay.MeasureResult()

    /**
     * Read from the activity on each access rather than kept in a field.
     */
    override val mapView: TiledMapView get() = activity.getMapView()

    /** The overlay that holds and draws the points. */
    val overlay: MeasureOverlay
        get() = activity.orCreateMapoverlayManager.getOverlay(MapOverlayManager.OVERLAY_TYPES.INFO_OVERLAY) as MeasureOverlay

    val points: List<AGeoPoint> get() = overlay.points

    fun startActionMode() {
        // startSupportActionMode calls back onCreateActionMode on this object, which sets up the
        // overlay; the returned mode is kept for the title updates and for finishing.
        actionMode = activity.startSupportActionMode(this)
    }

    fun addPoint(gp: GeoPoint, animate: Boolean = true) {
        // Converts the point to the overlay's AGeoPoint type and hands it to selectPoint, then
        // recomputes the title and subtitle.
        overlay.selectPoint(mapView, AGeoPoint(gp.latitude, gp.longitude))
        updateValueViews()
    }

    fun hitTestPoint(x: Float, y: Float): Boolean = false

    /** A tap on the map: selects the point hit, else adds one after the selected point. */
    fun onMapTouch(e: MotionEvent): Boolean {
        // The overlay decides between selecting and adding; the bar is updated in every case, and
        // the tap is always reported as consumed.
        overlay.onTap(e, mapView)
        updateValueViews()
        return true
    }

    /** Drags a point of the measurement. */
    fun onMapDrag(e: MotionEvent): Boolean {
        // Masking strips the pointer index bits, so the actions of multi-touch events still match
        // the constants below.
        when (e.action and MotionEvent.ACTION_MASK) {
            // A drag starts only if startDrag reports a point under the touch; otherwise the
            // following MOVE events are left to the map.
            MotionEvent.ACTION_DOWN -> dragging = overlay.startDrag(e.x, e.y, mapView)
            MotionEvent.ACTION_MOVE -> if (dragging) return overlay.onTouch(e, mapView)
            // The final event still goes to the overlay before the values are recomputed; MOVE
            // events do not recompute them, so the bar changes once per drag.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                overlay.onTouch(e, mapView)
                updateValueViews()
                return true
            }
        }
        // For DOWN this is whether a drag began; an unmatched MOVE, UP or CANCEL returns false,
        // and any other action returns whether a drag is under way.
        return dragging
    }

    /** Closes the stored measurements list when it shows. */
    fun closeStoredFragment() {
        val fm = activity.supportFragmentManager
        // Popping the back stack undoes the add transaction from onActionItemClicked, which was
        // put on the back stack under the same tag.
        if (fm.findFragmentByTag(TAG_STORED) != null) fm.popBackStack()
    }

    /** Shows the measured length (path), or area and perimeter (area). */
    fun updateValueViews() {
        // Nothing is shown before the mode exists or after it is destroyed.
        val am = actionMode ?: return
        val r = overlay.computeMeasurement(result)
        // For a PATH, the title is the length and the subtitle is the overlay's type label; for an
        // AREA, the title is the area and the subtitle is the perimeter label followed by the
        // result's length.
        am.title = if (r.type == RecordedTrack.TrackType.PATH) {
            UnitFormatter.formatDistanceWithStyle(r.length, pathCalculator).formatWithValue(activity)
        } else {
            UnitFormatter.formatArea(r.area, areaCalculator, Measure()).formatWithValue(activity)
        }
        am.subtitle = if (r.type == RecordedTrack.TrackType.AREA)
            activity.getString(R.string.measure_perimeter) + ": " +
                UnitFormatter.formatDistanceWithStyle(r.length, pathCalculator).formatWithValue(activity)
        else overlay.getTypeLabel(activity)
    }

    /**
     * Reached through the overlay, whose measureCallback is set to this object in
     * onCreateActionMode.
     */
    override fun onMeasureTypeChanged(type: RecordedTrack.TrackType) {
        updateValueViews()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        isActive = true
        // The string resource ids double as menu item ids, which onActionItemClicked switches on.
        menu.add(0, R.string.measure_type, 0, R.string.measure_type).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, R.string.measure_save, 0, R.string.measure_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, R.string.measure_stored, 0, R.string.measure_stored).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, R.string.measure_length_unit, 0, R.string.measure_length_unit)
        menu.add(0, R.string.measure_area_unit, 0, R.string.measure_area_unit)
        // The overlay is shared with the map, so it is reset before loading; otherwise points or
        // history from an earlier session would carry over.
        val ov = overlay
        ov.measureCallback = this
        ov.points.clear()
        ov.measureType = RecordedTrack.TrackType.PATH
        ov.history.clear()
        // A stored measurement (routeId other than -1) takes precedence over waypoint ids; with
        // neither, the session starts empty as a path.
        when {
            routeId != -1L -> loadStored(ov)
            wpIds != null -> loadWayPoints(ov, wpIds)
        }
        mapView.refresh()
        return true
    }

    private fun loadStored(ov: MeasureOverlay) {
        activity.lifecycleScope.launch {
            // The database read runs on the IO dispatcher; the rest of the coroutine, which
            // touches the overlay and the map, runs in the lifecycle scope's main context.
            val m = withContext(Dispatchers.IO) { loadMeasurement(MeasurementDb.getOrCreate(activity), routeId) }
            // A missing record ends the mode, and onDestroyActionMode then clears the overlay.
            if (m == null) {
                Toast.makeText(activity, R.string.measure_not_found, Toast.LENGTH_LONG).show()
                actionMode?.finish()
                return@launch
            }
            ov.points.addAll(m.polygon)
            // A type code that matches no TrackType falls back to PATH.
            ov.measureType = RecordedTrack.TrackType.entries.firstOrNull { it.code == m.typeCode } ?: RecordedTrack.TrackType.PATH
            if (m.color > 0) activity.getMapView().setZoomLevel(m.color)
            mapView.setMapCenter(AGeoPoint(m.latitude, m.longitude))
            mapView.refresh()
            updateValueViews()
        }
    }

    private fun loadWayPoints(ov: MeasureOverlay, ids: LongArray) {
        activity.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // A null result ends the coroutine with the overlay empty and the map unmoved.
                loadWayPointBounds(WayPointRepository.getOrCreate(activity) as WayPointRepository, ids)
            } ?: return@launch
            loaded.first.forEach { ov.points.add(AGeoPoint(it.latitude, it.longitude)) }
            // The second value is a box: the map zooms to the level that fits it and centres on
            // it.
            activity.getMapView().setZoomLevel(mapView.getZoomLevelForBox(loaded.second))
            mapView.setMapCenter(loaded.second.getCenter())
            mapView.refresh()
            updateValueViews()
        }
    }

    /**
     * Returning false tells the framework the menu was not changed.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            // Toggles between PATH and AREA through the overlay's changeType.
            R.string.measure_type -> overlay.changeType(
                mapView,
                if (overlay.measureType == RecordedTrack.TrackType.PATH) RecordedTrack.TrackType.AREA else RecordedTrack.TrackType.PATH
            )
            R.string.measure_save -> save()
            R.string.measure_stored -> activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, StoredMeasurementsFragment(), TAG_STORED)
                .addToBackStack(TAG_STORED)
                .commit()
            R.string.measure_length_unit -> TrackDialogs.showMetricsDialog(activity, 4565)
            R.string.measure_area_unit -> TrackDialogs.showUnitsDialog(activity, 4566)
            else -> return false
        }
        // Runs after every handled item, so a type or unit change shows at once.
        updateValueViews()
        mapView.refresh()
        return true
    }

    /** Stores the measurement: a new one under a free name, or the shown stored one. */
    private fun save(): Boolean {
        val ov = overlay
        val type = ov.measureType
        val pts = ArrayList(ov.points)
        // A path needs two points and an area three; with fewer, nothing is written. Example: two
        // points saved as AREA are refused with a toast.
        if (pts.size < (if (type == RecordedTrack.TrackType.AREA) 3 else 2)) {
            Toast.makeText(activity, R.string.measure_too_few_points, Toast.LENGTH_LONG).show()
            return false
        }
        val db = MeasurementDb.getOrCreate(activity)
        // Only an existing record keeps its id, name and description. Otherwise the id is -1 and
        // the name is the measurement label plus count+1; with three records stored, the new name
        // ends in 4.
        val existing = if (routeId != -1L) db.findById(routeId) else null
        // The current map centre is stored with the points; loadStored centres the map on it.
        val center = mapView.getMapCenter(AGeoPoint())
        val m = RecordedTrack(
            existing?.id ?: -1L,
            existing?.getName() ?: (activity.getString(ResourceIds2.measurement) + " " + (db.count() + 1)),
            existing?.description, System.currentTimeMillis(), type.code,
            center.latitude, center.longitude, mapView.getZoomLevel(), pts
        )
        // When findById finds nothing for routeId, existing is null and the record is inserted as
        // new.
        if (existing != null) db.update(m) else db.insert(m)
        Toast.makeText(activity, R.string.measure_saved, Toast.LENGTH_SHORT).show()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        isActive = false
        actionMode = null
        // Clearing here leaves the shared overlay empty for whatever uses the map next.
        overlay.points.clear()
        overlay.history.clear()
        mapView.refresh()
    }

    /** A unit picked in the unit dialog. */
    class RetValueUnit(val unit: Measure.MeasureUnit) : ExpandableListViewDialogFragment.RetValue() {
        /**
         * Reports no special contents; only writeToParcel's int is stored.
         */
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Only the unit's ordinal is written, and createFromParcel looks it up by the same
            // ordinal, so reordering MeasureUnit changes what a stored parcel decodes to.
            dest.writeInt(unit.ordinal)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RetValueUnit> {
                // An ordinal outside MeasureUnit's range throws.
                override fun createFromParcel(p: Parcel) = RetValueUnit(Measure.MeasureUnit.values()[p.readInt()])
                override fun newArray(size: Int) = arrayOfNulls<RetValueUnit>(size)
            }
        }
    }

    companion object {
        /**
         * Tag shared by the add transaction, its back-stack entry and closeStoredFragment's
         * lookup.
         */
        const val TAG_STORED = "frag_stored_measurements"
    }
}
