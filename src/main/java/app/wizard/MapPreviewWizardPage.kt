/*
 * A wizard page that is also a TileMapViewCallback for a preview map. Every gesture and map-change
 * callback is empty, and the boolean ones return false. Only onMapViewReady acts: it refreshes
 * mapFragment.
 */
package app.wizard

import android.view.MotionEvent
import app.map.tile.Projection
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapView

open class MapPreviewWizardPage : AbstractWizardPageFragment(), TileMapViewCallback {
    /**
     * Must be assigned before onMapViewReady runs, since that callback reads it.
     */
    protected lateinit var mapFragment: TileMapPreviewFragment

    override fun onProjectionChanged(newProjection: Projection) {}

    override fun onZoomLevelChanged(newZoomLevel: Int) {}

    override fun onOverzoom(overzoomFactor: Float) {}

    override fun onHeadingChanged(heading: Float) {}

    override fun onSingleTapConfirmed(event: MotionEvent) = false

    fun onTouch(event: MotionEvent) = false

    fun onTouchUp(event: MotionEvent) {}

    fun onLongTap(x: Float, y: Float) = false

    override fun onScroll(x: Float, y: Float) = false

    override fun onLongPress(event: MotionEvent) {}

    override fun onDoubleTap(e: MotionEvent) = false

    override fun onMapViewReady(view: TiledMapView) {
        this.mapFragment.refreshMap()
    }
}
