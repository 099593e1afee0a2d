package com.miberen.mapapp.actionmodes

import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import app.route.GeoPoint
import app.util.GeoUtils
import app.util.Measure
import app.util.UnitFormatter
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.dlg.ExpandableListViewDialogFragment
import com.miberen.mapapp.model.AGeoPoint

/**
 * The map's measuring mode as [com.miberen.mapapp.MapActionController] drives it: the points added (taps,
 * touched waypoints) and the path length in the action bar. Drawing, area and stored measurements come with the
 * measuring issue.
 */
class MeasureActionModeCallback(
    private val activity: TileMapActivity,
    val routeId: Long,
    private val wpIds: LongArray? = null
) : ActionMode.Callback {

    var isActive = false
        private set

    var pathCalculator: UnitFormatter.Style? = null

    var areaCalculator: UnitFormatter.Style? = null

    val points = ArrayList<AGeoPoint>()

    private var actionMode: ActionMode? = null

    fun startActionMode() {
        actionMode = activity.startSupportActionMode(this)
    }

    fun addPoint(gp: GeoPoint, animate: Boolean = true) {
        points.add(AGeoPoint(gp.latitude, gp.longitude))
        updateValueViews()
    }

    fun hitTestPoint(x: Float, y: Float): Boolean = false

    fun onMapTouch(e: MotionEvent): Boolean {
        val gp = activity.getMapView().screenToGeo(e.x, e.y, AGeoPoint())
        addPoint(gp)
        return true
    }

    fun onMapDrag(e: MotionEvent): Boolean = false

    fun closeStoredFragment() {}

    /** Shows the measured length. */
    fun updateValueViews() {
        val m = UnitFormatter.formatDistanceWithStyle(GeoUtils.pathLength(points), pathCalculator)
        actionMode?.title = m.toString()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        isActive = true
        updateValueViews()
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

    override fun onDestroyActionMode(mode: ActionMode) {
        isActive = false
        actionMode = null
    }

    /** A unit picked in the unit dialog. */
    class RetValueUnit(val unit: Measure.MeasureUnit) : ExpandableListViewDialogFragment.RetValue() {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(unit.ordinal)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RetValueUnit> {
                override fun createFromParcel(p: Parcel) = RetValueUnit(Measure.MeasureUnit.values()[p.readInt()])
                override fun newArray(size: Int) = arrayOfNulls<RetValueUnit>(size)
            }
        }
    }
}
