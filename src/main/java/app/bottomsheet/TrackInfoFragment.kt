/*
 * Shows one track in a bottom sheet: its name, note, description, date, distance and optional
 * duration, plus buttons for details, option dialogs, map caching, style settings and removal from
 * the map. onCreateView binds the views and calls loadTrack with the "trackId" argument. loadTrack
 * reads the track off the main thread, fills the views and only then sets trackId, which every
 * action and the change listener use. The fragment registers with TrackDatabase and the default
 * SharedPreferences in onCreate and unregisters in onDestroy. Database changes reload the track,
 * and style preference changes redraw the legend line.
 */
package app.bottomsheet

import app.dialogs.TrackOptionsDialog
import com.miberen.mapapp.CacheMapSpecifyZoomActivity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.db.TrackDatabase
import app.dialogs.ItemActionFragment
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.Measure
import app.util.UnitFormatter
import app.util.setStringOrHide
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.RouteChangeListener as EntityChangeListener
import com.miberen.mapapp.RouteStylePrefs as MapStyleDefaults
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackDetailsFragmentActivity
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.ui.MapLegendView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Displays basic track information in a bottom sheet.
 */
class TrackInfoFragment : BaseBottomSheetFragment<Long>(), EntityChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var trackMan: TrackDatabase
    private lateinit var containerPeek: View
    private lateinit var mapLegendView: MapLegendView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvDuration: TextView
    /**
     * -1 means no track is loaded. The field is set only after loadTrack finds the track, so any
     * action taken before then sends -1.
     */
    private var trackId = -1L
    private val distanceFormat = Measure()
    private lateinit var dateUtils: DateFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        trackMan = TrackDatabase.getInstance(ctx)
        // Paired with removeListener in onDestroy. Because it is registered in onCreate, the
        // listener outlives a recreated view.
        trackMan.addListener(this)
        dateUtils = DateFormatter(ctx)

        PreferenceManager.getDefaultSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(ResourceIdTable.bottomsheetTrackInfo, container, false)
        containerPeek = view.findViewById(ResourceIds.containerPeek)
        // Posted so it runs after layout, when containerPeek has a real height. A direct call here
        // would fall back to the default peek height.
        containerPeek.post {
            updatePeekHeight()
        }
        mapLegendView = view.findViewById(ResourceIds.mapLegendView)
        mapLegendView.type = MapLegendView.LegendType.LINE
        tvName = view.findViewById(ResourceIds.tvName)
        tvDesc = view.findViewById(ResourceIds.tvDesc)
        tvActivity = view.findViewById(ResourceIds.tvActivity)
        tvDate = view.findViewById(ResourceIds.tvDate)
        tvDistance = view.findViewById(ResourceIds.tvDistance)
        tvDuration = view.findViewById(ResourceIds.tvDuration)

        view.findViewById<Button>(ResourceIds.btDetails).setOnClickListener { openTrackDetails(it) }
        view.findViewById<Button>(ResourceIds.btTrackOptions).setOnClickListener { showTrackActions(it) }
        view.findViewById<Button>(ResourceIds.btItemActions).setOnClickListener { showTrackDbActions(it) }
        view.findViewById<Button>(ResourceIds.btRemove).setOnClickListener { deleteTrack(it) }

        val ctx = requireContext()
        val btnOverflowMenu = view.findViewById<Button>(ResourceIds.btOverflow)
        styleButton(btnOverflowMenu)
        btnOverflowMenu.setOnClickListener {
            showOverflowMenu(ctx, btnOverflowMenu, it)
        }

        // A missing argument gives -1, which is still passed to loadTrack. If getTrackInfo returns
        // null, the views keep their layout state and trackId stays -1.
        val tId = arguments?.getLong("trackId") ?: -1L
        loadTrack(requireContext(), tId)

        return view
    }

    /**
     * Before layout the container has no measured height, so a fixed default is used. After layout
     * the result is the height plus an extra margin: for example, a 120 px container with a 16 px
     * extra gives 136 px.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut) {
            containerPeek.height + resources.getDimensionPixelSize(DimenRes.peekExtra)
        } else {
            resources.getDimensionPixelSize(DimenRes.peekDefault)
        }
    }

    /**
     * The database listener is always removed. The preference listener is removed only if a
     * context is still available.
     */
    override fun onDestroy() {
        trackMan.removeListener(this)
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it).unregisterOnSharedPreferenceChangeListener(this)
        }
        super.onDestroy()
    }

    /**
     * Reloads only when the change is for tracks, the fragment is attached, and the changed ids
     * include the shown track.
     */
    override fun onRouteChanged(type: EntityChangeListener.RouteType, ids: LongArray) {
        context?.also {
            if (type == EntityChangeListener.RouteType.TRACK && isAdded && ids.contains(trackId)) {
                loadTrack(it, trackId)
            }
        }
    }

    /**
     * Only the two track style keys are handled. The color is read directly, with the legend's
     * current color as fallback. The line width goes through the style defaults helper.
     * postInvalidate schedules a redraw of the legend.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences != null && key != null) {
            val isTrackPref = key == "pref_track_style_color"
            when {
                isTrackPref -> {
                    mapLegendView.lineColor = sharedPreferences.getInt(key, mapLegendView.lineColor)
                    mapLegendView.postInvalidate()
                }
                key == "pref_track_style_line_width_int" -> {
                    mapLegendView.lineWidth = MapStyleDefaults.getTrackLineWidth(requireContext(), sharedPreferences)
                    mapLegendView.postInvalidate()
                }
            }
        }
    }

    override fun onRoutesDeleted(type: EntityChangeListener.RouteType, ids: LongArray) {
        // ignored
    }

    /**
     * Runs the query on the IO dispatcher, then returns to the main thread to write the views.
     */
    fun loadTrack(ctx: Context, id: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            val r = withContext(Dispatchers.IO) {
                trackMan.getTrackInfo(id)
            }
            // The fragment may be detached, or its view destroyed, while the query runs. Returning
            // here avoids writing into views that are no longer shown.
            if (!isAdded || view == null) return@launch

            // When no track is found, nothing changes, including trackId. The legend color is
            // taken from the track overlay only if the map activity has one.
            r?.also { t ->
                (activity as TileMapActivity).also { a ->
                    a.getOverlayManager()?.getTrackOverlay()?.also {
                        mapLegendView.lineColor = it.getColor(id)
                        mapLegendView.invalidate()
                    }
                }

                tvName.text = t.getName()
                tvDesc.setStringOrHide(t.note)
                tvActivity.setStringOrHide(t.description)
                tvDate.text = dateUtils.formatDate(t.time)
                tvDistance.text = UnitFormatter.formatDistance(t.distance, distanceFormat).formatWithValue(ctx)
                // The duration row, formatted from t.priority, is shown only when the track's
                // visible flag is set. Otherwise it is set to GONE and takes no space.
                if (t.visible) {
                    tvDuration.text = UnitFormatter.formatDuration(t.priority, distanceFormat).formatWithValue(ctx)
                } else {
                    tvDuration.visibility = View.GONE
                }

                // trackId is assigned only here, after a successful load, so the buttons and
                // onRouteChanged act on the track now on screen.
                trackId = id
                refreshLayout()
            }
        }
    }

    /**
     * Does nothing if the fragment is detached or the base class has no bottom sheet behavior yet.
     */
    private fun updatePeekHeight() {
        context?.also {
            bottomSheetBehavior?.apply {
                peekHeight = getPeekHeight(it)
            }
        }
    }

    /**
     * Builds the two-item popup each time the menu opens. The item ids are the companion constants
     * matched in onOverflowItemSelected.
     */
    private fun showOverflowMenu(ctx: Context, anchor: View, sourceBtn: View) {
        val popup = PopupMenu(ctx, anchor)
        val menu: Menu = popup.menu
        menu.add(Menu.NONE, MENU_ITEM_CACHE_TRACK, Menu.NONE, ResourceIds2.menuCacheMap)
        menu.add(Menu.NONE, MENU_ITEM_EDIT_PROPS, Menu.NONE, ResourceIds2.menuTrackStyle)
        popup.setOnMenuItemClickListener { item -> onOverflowItemSelected(item) }
        popup.show()
    }

    /**
     * Handle the popup menu item selected.
     *
     * @param item The selected item.
     * @return 'true' if the event was handled - 'false' otherwise.
     */
    private fun onOverflowItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_ITEM_CACHE_TRACK -> {
                val act = (activity as TileMapActivity)
                // Caching starts only when the map is initialized and has a tiled layer. Either
                // way, the item is reported as handled.
                if (act.isMapInitialized) {
                    val fa = requireActivity() as TileMapActivity
                    val intent = Intent(fa, CacheMapSpecifyZoomActivity::class.java)
                    val mapView = fa.mapView

                    // The extras describe the cache job: the track id, the layer's id and optional
                    // name, the layer's minimum zoom as the start zoom, and the map's base scale.
                    mapView.tiledMapLayer?.apply {
                        intent.putExtra("cacheMapType", CacheMapOptions.CacheMapType.Track.ordinal)
                            .putExtra("trackOrRouteId", trackId)
                            .putExtra("tcId", layerId)
                        layerName?.also {
                            intent.putExtra("baseLayerUUID", it)
                        }
                        intent.putExtra("zoomStart", minZoomLevel)
                            .putExtra("baseScale", mapView.baseScale)
                        fa.startActivity(intent)
                    }
                }
                return true
            }

            MENU_ITEM_EDIT_PROPS -> {
                val intent = Intent(this.activity, V11TrackStylePreferenceActivity::class.java)
                intent.putExtra("trackId", trackId)
                startActivity(intent)
                return true
            }
        }

        return false
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openTrackDetails(v: View) {
        // Does nothing until a track has loaded, since -1 marks the not-loaded state.
        if (trackId != -1L) {
            val intent = Intent(activity, TrackDetailsFragmentActivity::class.java)
            intent.putExtra("trackId", trackId)
            startActivity(intent)
        }
    }

    /**
     * Passes the id under the key "track_id", unlike the "trackId" extra used when starting
     * activities.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun showTrackActions(v: View) {
        val args = Bundle()
        args.putLong("track_id", trackId)
        val f = TrackOptionsDialog()
        f.arguments = args
        DialogHelper.showDialogSafely(activity, f)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun showTrackDbActions(v: View) {
        val args2 = Bundle()
        // Sends item type 2 and an array holding only this track's id.
        args2.putInt("dbItemType", 2)
        args2.putLongArray("dbItemIDs", longArrayOf(trackId))
        val a = ItemActionFragment()
        a.arguments = args2
        DialogHelper.showDialogSafely(activity, a)
    }

    /**
     * Removes this track's segments from the map's track overlay, refreshes the map and closes the
     * sheet. Without an overlay, only the refresh and close happen.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun deleteTrack(v: View) {
        val a = (activity as TileMapActivity)
        a.getOverlayManager()?.getTrackOverlay()?.apply {
            removeSegments(longArrayOf(trackId))
        }
        a.mapView.refresh()
        closeSheet()
    }

    /**
     * Ids for the overflow popup items, matched in onOverflowItemSelected.
     */
    companion object {

        private const val MENU_ITEM_EDIT_PROPS = 8
        private const val MENU_ITEM_CACHE_TRACK = 9
    }
}
