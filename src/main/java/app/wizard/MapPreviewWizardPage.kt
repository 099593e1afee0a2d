package app.wizard

import android.view.MotionEvent
import app.map.tile.Projection
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapView

open class MapPreviewWizardPage : AbstractWizardPageTabFragment(), TileMapViewCallback {
    protected lateinit var mapFrag: TileMapPreviewFragment

    override fun onProjectionChanged(newProjection: Projection) {}

    override fun onZoomLevelChanged(newZoomLevel: Int) {}

    override fun onOverzoom(overzoomFactor: Float) {}

    override fun onHeadingChanged(heading: Float) {}

    override fun onSingleTapConfirmed(event: MotionEvent) = false

    override fun onTouch(event: MotionEvent) = false

    override fun onTouchUp(event: MotionEvent) {}

    override fun onLongTap(x: Float, y: Float) = false

    override fun onMapViewReady(view: TiledMapView) {
        this.mapFrag.refreshMap()
    }
}
