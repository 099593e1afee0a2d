package app.bottomsheet

import android.content.Context
import android.location.Location
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.route.GeoPoint
import app.util.LastKnownLocator
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.miberen.mapapp.MapHost
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import java.util.Locale

/**
 * Base of the map screen's bottom sheets: a fragment that [com.miberen.mapapp.MapActionController] puts into the
 * map's sheet container (`R.id.bottom_sheet_container`, tag `bottom_sheet_frag`) for one item of type [T].
 */
abstract class BaseBottomSheetFragment<T> : Fragment() {

    /** The item the sheet shows. */
    var item: T? = null
        /**
         * The setter is private; setItem is the public way to assign the item.
         */
        private set

    fun setItem(item: T) {
        this.item = item
    }

    /** The map screen that hosts the sheet, if any. */
    val mapHost: MapHost?
        get() = activity as? MapHost

    /** The sheet's behaviour where its container is in a CoordinatorLayout, else null. */
    fun getBottomSheetBehavior(): BottomSheetBehavior<View>? {
        // The sheet's container is the parent of the fragment's view. Before the view exists there
        // is no parent and the result is null.
        val v = (view?.parent as? View) ?: return null
        return try {
            // from() throws IllegalArgumentException when the container is not a CoordinatorLayout
            // child with a BottomSheetBehavior. That case maps to null.
            BottomSheetBehavior.from(v)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Without its own JVM name this getter would clash with getBottomSheetBehavior(), which has
     * the same JVM signature.
     */
    @get:JvmName("bottomSheetBehaviorProperty")
    val bottomSheetBehavior: BottomSheetBehavior<View>?
        get() = getBottomSheetBehavior()

    /** The bound tracking service of the map screen. */
    fun getTrackingService(): TrackingService.TrackingBinder? = (activity as? TileMapActivity)?.getTrackingService()

    /** Called when the sheet resumes with the map's tracking service bound, or when the map binds it later. */
    open fun onServiceConnected(service: TrackingService.TrackingBinder) {}

    override fun onResume() {
        super.onResume()
        // A sheet that resumes after the service is bound still gets onServiceConnected. With no
        // bound service it is not called.
        getTrackingService()?.let { onServiceConnected(it) }
    }

    open fun getPeekHeight(ctx: Context): Int = 0

    open fun isPeekEnabled(): Boolean = true

    open fun usesPeek(): Boolean = false

    open fun refreshPeek() {}

    open fun updateGotoButton() {}

    open fun clearWaypointOverlay() {}

    open fun clearOverlay() {}

    open fun clearSelection() {}

    open fun onHide() {}

    open fun onSheetClosed() {}

    /** Called before another sheet replaces this one. */
    open fun onBeforeReplace() {
        clearSelection()
        clearOverlay()
    }

    /** Removes the sheet from the map screen. */
    fun close() {
        onSheetClosed()
        clearOverlay()
        // Committing after the state is saved throws IllegalStateException, so the sheet is then
        // left in place. The close callbacks above have already run by that point.
        if (isAdded && !parentFragmentManager.isStateSaved) {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    fun dismissSheet() = close()

    fun closeSheet() = close()

    fun hideSheet() {
        onHide()
        view?.visibility = View.GONE
    }

    /** Lays the sheet out again after its content changed. */
    fun updateSheet() {
        view?.let {
            it.visibility = View.VISIBLE
            // The peek height is recomputed on every update because the content height may have
            // changed.
            getBottomSheetBehavior()?.peekHeight = getPeekHeight(it.context)
            it.requestLayout()
        }
    }

    fun styleButton(button: Button) {
        button.isAllCaps = false
    }

    fun setupPrimaryButton(button: Button) {
        styleButton(button)
    }

    /** Shows the point's coordinates in decimal degrees. */
    fun bindCoordinates(ctx: Context, gp: GeoPoint, tv: TextView, online: Boolean) {
        // Locale.US keeps a point as decimal separator on every device, for example "47.123456,
        // 8.654321".
        tv.text = String.format(Locale.US, "%.6f, %.6f", gp.latitude, gp.longitude)
        tv.visibility = View.VISIBLE
    }

    /** The what3words address needs its plugin and key (not in this build): the coordinates stand instead. */
    fun withW3wAPIKey(ctx: Context, gp: GeoPoint, tv: TextView, online: Boolean) = bindCoordinates(ctx, gp, tv, online)

    fun onRouteClick(wp: WayPoint, name: String?) = routeTo(wp.getGeoPoint(), name)

    /** Plans a route from the device's last location (else the map centre) to [target]. */
    fun routeTo(target: GeoPoint, name: String?) {
        val a = activity as? TileMapActivity ?: return
        val loc: Location? = LastKnownLocator.getLastKnownLocation(a)
        // Without a last known location, the route starts at the centre of the map.
        val start = if (loc != null) AGeoPoint.fromLocation(loc) else AGeoPoint(a.getMapView().getMapCenter())
        val end = AGeoPoint(target.latitude, target.longitude)
        // The sheet closes only when the route could be started.
        if (a.getMapActionController().startRouteBetween(start, end)) close()
    }

    /** Adds the point to the route being planned or edited. */
    fun selectPoint(gp: GeoPoint, extra: Any?) {
        val a = activity as? TileMapActivity ?: return
        a.getMapActionController().startRouteFromPoint(AGeoPoint(gp.latitude, gp.longitude))
    }

    fun showLocationOnMap(gp: GeoPoint, name: String?) {
        val a = activity as? TileMapActivity ?: return
        a.getMapView().moveMap(gp.latitude, gp.longitude, 0f, 0f, true)
    }

    // named by the track and route sheets
    /** Lays the sheet out again once its content is loaded. */
    fun refreshLayout() = updateSheet()

    fun onContentLoaded() = updateSheet()

    fun onContentUpdated() = updateSheet()

    /** A button that acts on the item (styled as the sheet's primary button). */
    fun registerActionButton(button: Button) = setupPrimaryButton(button)
}
