/*
 * Shows a status panel over the tiled map that tells the user when no data exists at the current
 * zoom or place, or when tiles are still loading. After onActivityCreated stores the map view, it
 * posts message 0 to StatusHandler. StatusHandler then polls once a second on the main looper,
 * reading the mapView and overlay fields it shares with the fragment. Each poll picks a TileStatus
 * and applyState updates the views and fades the panel in or out. Tapping the panel in either
 * no-data state opens a ConfirmDialog, and onDestroy removes the queued message so the polling
 * stops.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.dialogs.ConfirmDialog
import app.util.DialogHelper
import app.util.ViewAnimator2
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.OutOfBoundsTileLayer as PartialDefinedTiledMapLayer
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.AProgressbar

/**
 * Tries to visualize the state of the map.
 * Like:
 * - no data available where the user currently looks at;
 * - tiles being loaded;
 */
class MapStatusFragment : Fragment() {

    private lateinit var rootView: View
    private lateinit var tvTitle: TextView
    private lateinit var tvNote: TextView
    private lateinit var tvZoomLevels: TextView
    private lateinit var progressbar: AProgressbar
    /**
     * Stays null until onActivityCreated; while it is null, each poll does nothing and only
     * reschedules itself.
     */
    private var mapView: TiledMapView? = null
    /**
     * Layer whose zoom range and bounds are checked on each poll; it can be set by showOverlay,
     * onActivityCreated or the handler itself, and is cleared in onDestroy.
     */
    private var overlay: TiledMapLayer? = null
    /**
     * Created with the fragment but idle until onActivityCreated posts the first message; nulled
     * in onDestroy so no later code posts to it.
     */
    private var handler: Handler? = StatusHandler()
    /**
     * Starts as NOT_VISIBLE to match the panel being GONE after onCreateView, so the first switch
     * to any other state fades the panel in.
     */
    private var state: TileStatus = TileStatus.NOT_VISIBLE

    private fun requireTileMapView(): ScreenTileMapView2 {
        return (activity as TileMapActivity).getMapView() as ScreenTileMapView2
    }

    fun showOverlay(tiledOverlay: TiledMapLayer?) {
        // Returns without effect when the fragment has no context, and a null layer is ignored, so
        // the last shown layer stays.
        val ctx = context ?: return

        if (tiledOverlay != null) {
            tvTitle.text = tiledOverlay.getLabel(ctx)
            tvZoomLevels.text = getZoomLevelString(tiledOverlay)

            // The next poll checks this layer's zoom range and bounds.
            overlay = tiledOverlay
        }
    }

    private fun getZoomLevelString(tiledOverlay: TiledMapLayer): String {
        return "(${tiledOverlay.minZoomLevel} - ${tiledOverlay.maxZoomLevel})"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val mapView = requireTileMapView()
        this.mapView = mapView

        // A null overlay leaves any layer already passed to showOverlay in place.
        currentOverlay()?.let {
            overlay = it
        }

        // Starts the one-second polling loop; every later message comes from handleMessage
        // rescheduling itself.
        handler?.sendEmptyMessage(0)
    }

    private fun currentOverlay(): TiledMapLayer? = requireTileMapView().tiledOverlay

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fr_map_status, container, false)
        // Hidden until applyState first leaves NOT_VISIBLE.
        rootView.visibility = View.GONE

        tvTitle = rootView.findViewById(R.id.tv_title)
        tvNote = rootView.findViewById(R.id.tv_note)
        tvZoomLevels = rootView.findViewById(R.id.tv_zoomlevels)

        progressbar = rootView.findViewById(R.id.progressbar)

        val mapView = (activity as TileMapActivity?)?.getMapView() as ScreenTileMapView2?
        mapView?.tiledOverlay?.let {
            val ctx = requireContext()
            tvTitle.text = it.getLabel(ctx)
            tvZoomLevels.text = getZoomLevelString(it)
        }

        rootView.setOnClickListener { onStatusClick(it) }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

        overlay = null

        handler?.let {
            it.removeMessages(0)
            handler = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the title is kept; the note and zoom range text are set again by later polls.
        outState.putString("title", tvTitle.text.toString())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (savedInstanceState != null && savedInstanceState.containsKey("title")) {
            tvTitle.text = savedInstanceState.getString("title")
        }
    }

    private fun onStatusClick(view: View) {
        // Taps in LOADING_TILES or NOT_VISIBLE do nothing.
        if (state == TileStatus.NO_DATA_AT_GIVEN_ZOOM || state == TileStatus.NO_DATA_AT_GIVEN_BOUNDS) {
            val dlg = ConfirmDialog()
            dlg.arguments = Bundle().apply {

                putString("title", getString(ResourceIds2.dialogTitle))
                putString("msg", getString(ResourceIds2.dialogMessage))
                putString("bt.pos.txt", getString(ResourceIds2.buttonPositive))
                putString("bt.neg.txt", getString(ResourceIds2.buttonNegative))

                // The action code differs for out-of-bounds and out-of-zoom, so whatever reads the
                // dialog result can tell the two cases apart.
                putInt("action", if (state == TileStatus.NO_DATA_AT_GIVEN_BOUNDS) 623476 else 623477)
            }
            DialogHelper.showDialogSafely(activity, dlg)
        }
    }

    private inner class StatusHandler : Handler(Looper.getMainLooper()) {

        /**
         * One instance is reused for every bounds check instead of allocating a box on each poll.
         */
        private val bbox = BBox84()

        /**
         * Checks if the current visible bbox is within the bounds of the current [TiledMapLayer].
         *
         * @return `true` if layer is an instance of [PartialDefinedTiledMapLayer] and the current bbox of the map is outside the bounds of the current overlay.
         */
        private fun isOutsideBounds(): Boolean {
            val layer = overlay
            if (layer is PartialDefinedTiledMapLayer) {
                // Safe to dereference here because isOutsideBounds is only called from
                // handleMessage after mapView was checked to be non-null.
                mapView!!.getVisibleBoundingBox(bbox)
                return !bbox.intersects(layer.getBoundingBox())
            }

            return false
        }

        private fun setIcon(view: TextView, iconRes: Int) {
            view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        }

        private fun applyState(newState: TileStatus) {
            // Repeating the current state changes nothing, so polls that find the same state leave
            // the views and animation alone.
            if (state != newState) {
                when (newState) {
                    TileStatus.LOADING_TILES -> {
                        progressbar.visibility = View.VISIBLE
                        tvZoomLevels.visibility = View.GONE
                        setIcon(tvNote, DrawableRes.loading)
                        tvNote.setText(StringRes.loadingTiles)
                    }
                    TileStatus.NO_DATA_AT_GIVEN_ZOOM -> {
                        progressbar.visibility = View.GONE
                        tvZoomLevels.visibility = View.VISIBLE
                        setIcon(tvNote, DrawableRes.noData)
                        tvNote.setText(ResourceIds2.noDataMessage)
                    }
                    TileStatus.NO_DATA_AT_GIVEN_BOUNDS -> {
                        progressbar.visibility = View.GONE
                        tvZoomLevels.visibility = View.GONE
                        setIcon(tvNote, DrawableRes.noData)
                        tvNote.setText(ResourceIds2.noDataMessage)
                    }
                    TileStatus.NOT_VISIBLE -> {
                        // No fade-in follows, since the old state cannot also be NOT_VISIBLE here.
                        ViewAnimator2.fadeOut(context, rootView)
                    }
                }
                // This reads the old state, so it must run before the assignment below; the panel
                // fades in only when it leaves the hidden state.
                if (state == TileStatus.NOT_VISIBLE) ViewAnimator2.fadeIn(context, rootView)
                state = newState
            }
        }

        override fun handleMessage(msg: Message) {
            val map = mapView
            val ol = overlay
            if (map != null) {
                if (ol != null) {
                    val curZoomLevel = map.zoomLevel
                    // Both bounds are inclusive; for a range of 5 to 12, zoom 12 is checked
                    // further but zoom 13 gives NO_DATA_AT_GIVEN_ZOOM.
                    if (curZoomLevel >= ol.minZoomLevel && curZoomLevel <= ol.maxZoomLevel) {
                        // The bounds check comes before pending requests, so an empty area shows
                        // no data even while requests are queued.
                        if (isOutsideBounds()) {
                            applyState(TileStatus.NO_DATA_AT_GIVEN_BOUNDS)
                        } else if (map.pendingRequestsCount > 0) {
                            applyState(TileStatus.LOADING_TILES)
                        } else {
                            applyState(TileStatus.NOT_VISIBLE)
                        }
                    } else {
                        applyState(TileStatus.NO_DATA_AT_GIVEN_ZOOM)
                    }
                } else {
                    // With no layer yet, this tick only takes the map's current overlay and its
                    // state is evaluated on the next poll.
                    overlay = map.tiledOverlay
                }
            }
            // Always reschedules, including when the map is still missing.
            sendEmptyMessageDelayed(0, 1000L)
        }
    }

    enum class TileStatus {
        NOT_VISIBLE,
        NO_DATA_AT_GIVEN_ZOOM,
        NO_DATA_AT_GIVEN_BOUNDS,
        LOADING_TILES
    }

    companion object {

    }
}
