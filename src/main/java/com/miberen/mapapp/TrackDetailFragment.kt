/*
 * Shows one stored track, or one of its segments, with its text statistics, speed, acceleration
 * and elevation charts and a small map preview. onCreateView reads the track id and segment from
 * the arguments, binds the views and calls setTrackId, which starts loadWalkData. That coroutine
 * loads the track info and points on the IO dispatcher, derives the statistics on Default, and
 * fills the views and charts back on Main. Options menu items and taps on the name, description
 * and activity rows open dialogs or other activities for the same track id. A walk playback moves
 * a map label along the track with a Handler that ticks every 20 ms, kept in step with a seek bar
 * and with cursor labels on the three charts.
 */
package com.miberen.mapapp

import dialog.ShareDialog
import dialog.ShareBitmapDialog
import app.dialogs.TrackOptionsDialog
import android.app.Activity
import android.content.Intent
import com.miberen.mapapp.jpc.TrimTrackActivity
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import com.miberen.mapapp.layers.LabelLayer
import com.miberen.mapapp.model.CompositeTrackStats
import com.miberen.mapapp.model.PointOfInterest
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.ui.AxisView
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.MarkerLabel
import com.miberen.mapapp.ui.MultiplyButton
import app.db.ElevationStore
import app.db.TrackDatabase
import app.dialogs.ConfirmDialog
import app.dialogs.InstallEarthDialogFragment
import app.dialogs.ItemActionFragment
import androidx.core.view.drawToBitmap
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BoundedItemBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.route.Route
import util.AppFeatures
import app.util.AppLog
import app.util.DateFormatter
import app.util.DialogHelper
import app.util.Measure
import app.util.NetworkUtils
import util.PointOnPathResult
import app.util.SharedFileHelper
import app.util.UnitFormatter
import app.util.ViewAnimator2
import util.WalkData
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Show a given track
 */
class TrackDetailFragment : Fragment(), View.OnClickListener, TileMapPreviewFragment.TapListener {
    /**
     * -1 means no track; reloadElevation and the enabled state of menu item 8 both check for it.
     */
    private var trackId = -1L

    /**
     * -1 means the whole track; any other value selects one segment. In segment mode the name,
     * activity and description rows are hidden, and showOnMap and menu item 23 use their segment
     * variants.
     */
    private var segment = -1

    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvActivity: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvDuration: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvStartTime: TextView
    private lateinit var tvSpeedMax: TextView
    private lateinit var tvPointsLabel: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvSpeedAvg: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvAltGain: TextView
    private lateinit var tvAltLoss: TextView

    private lateinit var viewflipperElevProfile: ViewFlipper
    private lateinit var tvAltDataSource: TextView
    private lateinit var tvElevationXYScale: TextView
    private lateinit var axisViewElevation: ElevationProfileView
    private lateinit var axisViewSpeed: AxisView
    private lateinit var axisViewAcc: AxisView

    private lateinit var mapFrag: TileMapPreviewFragment

    private lateinit var tvWalkTime: TextView
    private lateinit var btPlayWalk: ImageButton
    private lateinit var seekbarWalk: SeekBar
    private lateinit var btSpeedMultiply: MultiplyButton
    private lateinit var btCollapseExpandWalk: ImageButton

    private lateinit var walkContainer: View

    /**
     * Hidden by setTrackId once loading starts.
     */
    private var placeholderView: View? = null

    /**
     * Read together with paused by updatePlayButton: the play icon shows whenever this is false or
     * paused is true.
     */
    private var walking = false

    /**
     * Created on the first play in toggleWalkPlayback and reused afterwards; onPause drops it, so
     * the next play creates a new one.
     */
    private var walkHandler: Handler? = null

    /**
     * The loading coroutine, cancelled in onDestroyView.
     */
    private var loadJob: Job? = null

    /**
     * walkExpanded says whether the walk controls are shown. walkInitialized becomes true once
     * walkData and walkOverlay are built, so later taps on the expand button only toggle.
     */
    private var walkExpanded = false
    private var walkInitialized = false

    /**
     * Checked during loading: it ends the load early and also decides whether the speed and
     * acceleration charts may be hidden.
     */
    private var canceled = false

    /**
     * A single result object that WalkData.positionAt overwrites for every playback tick and seek
     * bar move; both the handler and the seek listener read it right after filling it.
     */
    private val walkPoint = PointOnPathResult()

    private var track: Track? = null

    private var trackInfo: PointOfInterest? = null
    private var trackMetrics: CompositeTrackStats? = null
    private var elevationData: Route? = null

    /**
     * Used to move the label over the 'path'
     */
    private var walkOverlay: LabelLayer.LabelItem? = null

    /**
     * Current playback position in milliseconds, on the same time base as walkData.startTime and
     * walkData.endTime.
     */
    private var walkTime = 0L

    private var walkData: WalkData? = null

    /**
     * Cursor labels on the speed, elevation and acceleration charts; each stays null until its
     * chart has been given data.
     */
    private var speedLabel: MarkerLabel? = null
    private var elevLabel: MarkerLabel? = null
    private var accLabel: MarkerLabel? = null

    private var paused = false

    /**
     * Passed to every UnitFormatter call so that all values are formatted with the same units.
     */
    private val unitFormat = Measure()

    private lateinit var dateUtils: DateFormatter

    private lateinit var root: View
    private lateinit var mapContainer: View

    /**
     * Turning on the options menu makes onCreateOptionsMenu run. dateUtils needs a context, so it
     * is created here, before loadWalkData uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        val ctx = requireContext()

        dateUtils = DateFormatter(ctx)
    }

    /**
     * Maps each clickable row (the parent of a TextView) to its request code 1601, 1602 or 1603.
     * registerClickTarget fills it and onClick reads it.
     */
    private val viewToRequestCode = HashMap<View, Int>()

    /**
     * All items sit in group 123 so that onPrepareOptionsMenu can show or hide them together. The
     * ids are handled in onOptionsItemSelected, and only delete is kept out of the action bar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        menu.add(123, 5, 0, R.string.export_)
        menu.add(123, 6, 0, R.string.actions)
        menu.add(123, 1, 0, R.string.show_on_map)
        menu.add(123, 8, 0, R.string.reload_elevation_data)
        menu.add(123, 14, 0, R.string.print)
        menu.add(123, 3, 0, R.string.edit)
        menu.add(123, 15, 0, R.string.trim)
        menu.add(123, 31, 0, R.string.generalize_track)
        menu.add(123, 4, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(123, 30, 0, R.string.menu_cache_track)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // The whole group stays hidden until loadWalkData has set trackInfo.
        menu.setGroupVisible(123, trackInfo != null)

        // The safe call leaves the menu unchanged when no item with id 9 is present; a track with
        // no loaded info counts as disabled.
        menu.findItem(9)?.isEnabled = trackInfo?.let { !it.isImported } ?: false

        // Reloading elevation needs a real track id and a network connection, and the current
        // profile must not come from provider 2. A null elevationData gives null != 2, so the item
        // is enabled.
        menu.findItem(8)?.isEnabled =
            trackId != -1L && NetworkUtils.isOnline(requireContext()) && elevationData?.provider != 2
    }

    /**
     * Returns true for every id handled here; any other id goes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            1 -> {
                showOnMap()
            }

            15 -> {
                startActivity(Intent(activity, TrimTrackActivity::class.java).putExtra("trackId", trackId))
            }

            31 -> startActivity(Intent(activity, com.miberen.mapapp.jpc.GeneralizeTrackActivity::class.java).putExtra("trackId", trackId))

            30 -> { // cache the map along the track, on the map's base layer; a pro feature as on the map screen
                val ctx = requireContext()
                // The pro check comes first. The extras carry the current map layer id, layer uuid
                // and zoom from the default shared preferences, falling back to -1, null and 0.
                if (MapAppSpecificsProvider.get(ctx).createOverlay(requireActivity().application).isProUnlocked(ctx)) {
                    val prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx)
                    startActivity(Intent(ctx, CacheMapSpecifyZoomActivity::class.java)
                        .putExtra("cacheMapType", app.cache.CacheMapType.Track.ordinal).putExtra("trackOrRouteId", trackId)
                        .putExtra("tcId", prefs.getLong("map.layer.id", -1L)).putExtra("baseLayerUUID", prefs.getString("map.layer.uuid", null))
                        .putExtra("zoomStart", prefs.getInt("map.zoom", 0)))
                } else android.widget.Toast.makeText(ctx, R.string.cache_map_pro_only, android.widget.Toast.LENGTH_LONG).show()
            }

            14 -> {
                exportPdf(true)
            }

            3 -> {
                val i = Intent(activity, EditTrackActivity::class.java)
                i.putExtra("trackId", trackId)
                startActivity(i)
            }

            // Only builds and shows the confirmation dialog; "action" 4 matches this menu id. The
            // deletion itself is not done in this method.
            4 -> {
                val fragment = ConfirmDialog()
                val args = Bundle()
                args.putString("title", getString(R.string.delete))
                args.putString("msg", getString(R.string.sure))
                args.putString("bt.pos.txt", getString(R.string.delete))
                args.putInt("action", 4)
                fragment.arguments = args
                DialogHelper.showChildDialog(this, fragment)
            }

            // The same dialog as showItemActionDialog, but with the export_only flag set and shown
            // through the activity instead of as a child dialog.
            5 -> {
                val fragment = ItemActionFragment()
                val args = Bundle()
                args.putBoolean("export_only", true)
                args.putInt("dbItemType", 2)
                args.putLongArray("dbItemIDs", longArrayOf(trackId))
                fragment.arguments = args
                DialogHelper.showDialogSafely(activity, fragment)
            }

            6 -> {
                showItemActionDialog()
            }

            8 -> {
                reloadElevation()
            }

            // Exports the track when the Google Earth package is installed, otherwise offers the
            // install dialog. Any exception is logged and not rethrown.
            9 -> {
                try {
                    val ctx = requireContext()

                    if (AppHelper.isPackageInstalled(ctx, "com.google.earth")) {
                        val act = requireActivity()
                        TrackDatabase.exportTrack(act, trackId)
                    } else {
                        val dialogFragment = InstallEarthDialogFragment()
                        dialogFragment.show(childFragmentManager, InstallEarthDialogFragment::class.java.name)
                    }
                } catch (e: Exception) {
                    AppLog.logError(e)
                }
            }

            11 -> {
                // The map view is drawn into a bitmap on the IO dispatcher. The share dialog is
                // then shown from the Main dispatcher of a newly created scope.
                CoroutineScope(Dispatchers.Main).launch {
                    val bmp = withContext(Dispatchers.IO) {
                        mapFrag.mapView.drawToBitmap()
                    }
                    if (bmp != null) {
                        val f = ShareBitmapDialog()
                        val args = Bundle()
                        args.putParcelable("bmp", bmp)
                        f.arguments = args
                        DialogHelper.showChildDialog(this@TrackDetailFragment, f)
                    }
                }
            }

            12 -> {
                exportPdf()
            }

            // On success the flipper moves to child 2, the same child used when a track has no
            // elevation data.
            21 -> {
                val ctx = requireContext()
                val rm = ElevationStore.getOrCreate(ctx)

                if (rm.deleteProfiles(trackId, segment)) {
                    Toast.makeText(context, "Elevation data deleted", Toast.LENGTH_SHORT).show()
                    viewflipperElevProfile.displayedChild = 2
                } else {
                    Toast.makeText(context, "Nothing to delete", Toast.LENGTH_SHORT).show()
                }
            }

            22 -> {
                val filesDir = SharedFileHelper.getSharedDir(requireContext())
                // Uses elevationData with !!, so it needs an elevation profile to have been loaded
                // first.
                val sharedFile = ElevationCsvWriter.write(elevationData!!, filesDir, "elevation.csv")
                val f = ShareDialog()
                val args = Bundle()
                val furi = Uri.fromFile(sharedFile)
                args.putParcelable("furi", furi)
                f.arguments = args
                DialogHelper.showDialogSafely(activity, f)
            }

            23 -> {
                // Opens the full map at the preview's current layer, center and zoom. item_type 1
                // means the whole track and 2 a single segment, which then also needs the segment
                // extra.
                val intent = Intent(activity, TrackMapActivity::class.java)

                mapFrag.mapView.apply {
                    getTiledMapLayer()?.let { layer ->
                        intent.putExtra("layer_id", layer.layerId)
                    }

                    intent.putExtra("map_center", getMapCenter())
                    intent.putExtra("zoom", getZoomLevel())
                }

                if (segment == -1) {
                    intent.putExtra("item_type", 1)
                } else {
                    intent.putExtra("item_type", 2)
                    intent.putExtra("segment", segment)
                }
                intent.putExtra("item_id", trackId)

                startActivity(intent)
            }

            24 -> {
                val ctx = requireContext()
                // The overlay is only initialised when the track still has an info row in the
                // database.
                if (TrackDatabase.getOrCreate(ctx).getTrackInfo(trackId) != null) {
                    requireActivity().application.let { app -> MapAppSpecificsProvider.get(app).createOverlay(app).initialize(app, null) }
                }
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Shown as a child dialog for this single track, with item type 2 as used for export.
     */
    private fun showItemActionDialog() {
        val fragment = ItemActionFragment()
        val args = Bundle()
        args.putInt("dbItemType", 2)
        args.putLongArray("dbItemIDs", longArrayOf(trackId))
        fragment.arguments = args
        DialogHelper.showChildDialog(this, fragment)
    }

    private fun showOnMap() {
        // Does nothing when the fragment is not attached to an activity.
        val act = activity ?: return
        if (segment == -1) {
            TrackDatabase.showTrack(act, trackId)
        } else {
            TrackDatabase.showTrackSegment(act, trackId, segment)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // The arguments are read before any view is set up, because segment decides which rows are
        // hidden and which become clickable.
        val v = inflater.inflate(R.layout.track_d1_f, container, false)

        arguments?.let { args ->
            if (args.containsKey("trackId")) {
                trackId = args.getLong("trackId")
            }

            if (args.containsKey("track.segment")) {
                segment = args.getInt("track.segment")
            }
        }

        root = v.findViewById(R.id.basic_info)
        mapContainer = v.findViewById(R.id.map_container)

        // In whole-track mode the name, activity and description rows open the options dialog.
        // Their request codes 1601, 1603 and 1602 are turned into a focus index in onClick.
        tvName = v.findViewById<TextView>(R.id.name).apply {
            if (segment != -1) {
                hideParentView(this)
            } else {
                registerClickTarget(this, 1601)
            }
        }
        tvDate = v.findViewById(R.id.date)

        tvActivity = v.findViewById<TextView>(R.id.activity).apply {
            if (segment != -1) {
                hideParentView(this)
            } else {
                registerClickTarget(this, 1603)
            }
        }

        tvDesc = v.findViewById<TextView>(R.id.description).apply {
            if (segment != -1) {
                hideParentView(this)
            } else {
                registerClickTarget(this, 1602)
            }
        }

        tvDuration = v.findViewById(R.id.duration)
        tvDistance = v.findViewById(R.id.distance)
        tvStartTime = v.findViewById(R.id.start_time)
        tvSpeedMax = v.findViewById(R.id.speed_max)
        tvSpeedAvg = v.findViewById(R.id.speed_avg)
        tvAltMinMax = v.findViewById(R.id.altitude_min_max)
        tvAltGain = v.findViewById(R.id.altitude_gain)
        tvAltLoss = v.findViewById(R.id.altitude_loss)
        tvPointsLabel = v.findViewById(R.id.lbl_number_of_points)
        tvPoints = v.findViewById(R.id.number_of_points)

        viewflipperElevProfile = v.findViewById(R.id.viewflipper_elev_profile)
        axisViewElevation = v.findViewById(R.id.elevation_profile_view)

        // Child 1 is the profile chart. reloadElevation shows child 0 while it fetches, and child
        // 2 is used when there is no data.
        viewflipperElevProfile.displayedChild = 1
        tvAltDataSource = v.findViewById(R.id.altitudeDataSource)
        tvElevationXYScale = v.findViewById(R.id.axis_view_info)

        v.findViewById<Button>(R.id.bt_reload).setOnClickListener { reloadElevation() }

        axisViewSpeed = v.findViewById(R.id.speed_view)
        axisViewAcc = v.findViewById(R.id.acc_view)

        val ctx = requireContext()

        // createInitConfig may return null; the safe call then skips applyInitConfig, and the
        // preview keeps whatever setup it already has.
        mapFrag = (childFragmentManager.findFragmentById(R.id.map_view) as TileMapPreviewFragment).apply {
            createInitConfig(ctx)?.apply {
                doDraw = false
                showZoomControls = true
                showZoomAnimation = true
                blockTouch = true
                applyInitConfig(ctx, this)
            }
        }
        // Taps on the preview come back through onSingleTapConfirmed, which opens the track on the
        // main map.
        mapFrag.setRouteTapListener(this)

        // Stays hidden until setTrackId shows it, a few lines below.
        root.visibility = View.GONE

        placeholderView = v.findViewById(R.id.placeholder_view)

        tvWalkTime = v.findViewById(R.id.walk_time)
        // Stays hidden until loadWalkData finds timestamps. Its first click builds the walk data
        // and later clicks only expand or collapse the controls.
        btCollapseExpandWalk = v.findViewById<ImageButton>(R.id.expand_collapse_walk).apply {
            visibility = View.GONE
            setOnClickListener { updateElevationProfile() }
        }
        btPlayWalk = v.findViewById<ImageButton>(R.id.play_walk).apply {
            isSelected = true // for PLAY icon
            setOnClickListener { toggleWalkPlayback() }
        }
        btSpeedMultiply = v.findViewById<MultiplyButton>(R.id.speed_multiply).apply {
            // Each playback tick advances by multiplyFactor * 50 ms of track time every 20 ms, so
            // the initial factor 4 moves 200 ms per tick, which is ten times real time.
            multiplyFactor = 4
        }

        walkContainer = v.findViewById(R.id.walk_container)
        walkContainer.visibility = if (walkExpanded) View.VISIBLE else View.GONE
        seekbarWalk = v.findViewById(R.id.seek_bar_walk)
        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user moves are handled. Each progress step is one second after
            // walkData.startTime; for example, progress 90 gives startTime + 90000 ms. Moving the
            // bar also pauses playback.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser && context != null) {
                    paused = true
                    updatePlayButton()

                    val time = walkData!!.startTime + progress * 1000

                    walkData?.positionAt(time, walkPoint)

                    tvWalkTime.text = DateFormatter.formatMillis(time)

                    walkOverlay?.location?.setFromPoint(walkPoint.point)

                    val distString = UnitFormatter.formatDistance(walkPoint.distance, unitFormat).formatWithValue(context!!)
                    updateDistanceText(walkPoint, distString)

                    val overlay = walkOverlay!!
                    // The map is only recentred when the label has moved off screen, so small
                    // seeks do not jump the map.
                    if (!overlay.isOnScreen) {
                        mapFrag.mapView.setMapCenter(walkOverlay!!.location)
                    }

                    mapFrag.mapView.refresh()

                    updateCursorLabels(walkPoint.distance.toFloat(), walkPoint)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        setTrackId(trackId)

        return v
    }

    /**
     * Makes the content visible in place of the placeholder and then starts loading.
     */
    private fun setTrackId(trackId: Long) {
        root.visibility = View.VISIBLE
        placeholderView?.visibility = View.GONE

        loadWalkData(trackId)
    }

    /**
     * Loads the track, its statistics and the elevation profile in the background and fills the views.
     */
    private fun loadWalkData(trackId: Long) {
        // Work is split across dispatchers: database reads on IO, statistics and chart data on
        // Default, and view updates on Main. The job is kept so that onDestroyView can cancel it.
        val ctx = requireContext()
        val store = TrackDatabase.getOrCreate(ctx)
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            mapFrag.tvInitLabel.apply {
                setText(R.string.loading)
                visibility = View.VISIBLE
            }

            val (info, loadedTrack) = withContext(Dispatchers.IO) {
                Pair(store.getTrackInfo(trackId), store.getTrack(trackId, segment))
            }
            // If the info or the track is missing, or loading was cancelled, the coroutine ends
            // here and the "loading" label on the preview stays visible.
            if (loadedTrack == null || info == null || canceled) return@launch

            trackInfo = info
            track = loadedTrack
            // The loading label is hidden in the callback, that is, once the preview has taken the
            // track data.
            mapFrag.showTrackData(loadedTrack, true, trackId, segment) {
                mapFrag.tvInitLabel.visibility = View.GONE
            }

            val metrics = withContext(Dispatchers.Default) {
                CompositeTrackStats(loadedTrack, BoundedItemBase.DisplayOptions(true, true, true, true))
            }
            trackMetrics = metrics

            activity?.title = TextHelper.concatParts(getString(R.string.track), " \"", info.getName(), "\"")

            tvName.text = info.getName()
            setTextOrHideInParent(info.activity, tvActivity)

            val desc = if (segment == -1) info.note else null
            setTextOrHideInParent(desc, tvDesc)

            tvDate.text = dateUtils.formatDate(info.time)

            // Prefers the duration from the points. The stored duration is only a fallback for the
            // whole track; otherwise the row is hidden. For example, a point duration of 0 and a
            // stored duration of 3600000 on the whole track shows the stored value.
            val duration = if (metrics.duration > 0L) {
                UnitFormatter.formatDurationText(metrics.duration)
            } else if (segment == -1 && info.duration > 0L) {
                UnitFormatter.formatDurationText(info.duration)
            } else {
                null
            }
            setTextOrHideInParent(duration, tvDuration)

            tvDistance.text = UnitFormatter.formatDistance(metrics.distance, unitFormat).formatWithValue(ctx)

            // With several segments in whole-track mode, the label becomes points/segments and the
            // value looks like "1200 / 3" for 1200 points in 3 segments.
            val showSegmentCount = segment == -1 && info.segmentCount > 1
            if (showSegmentCount) {
                tvPointsLabel.text = StringBuilder(getString(R.string.points)).append("/")
                    .append(getString(R.string.segments)).toString()
            }
            tvPoints.text = if (!showSegmentCount) {
                metrics.pointCount().toString()
            } else {
                "${metrics.pointCount()} / ${max(1, info.segmentCount)}"
            }

            if (info.hasTimestamps) {
                tvStartTime.text = DateFormatter.formatMillis(metrics.firstPointTime)
            } else {
                hideParentView(tvStartTime)
            }

            // Max speed is hidden only for imported tracks that have neither speed values nor
            // timestamps.
            val maxSpeed = if (info.isImported && !info.hasSpeedValues && !info.hasTimestamps) {
                null
            } else {
                UnitFormatter.formatSpeedDefault(metrics.maxSpeed, unitFormat).formatWithValue(ctx)
            }
            setTextOrHideInParent(maxSpeed, tvSpeedMax)

            val avgSpeed = if (info.hasTimestamps) {
                UnitFormatter.formatSpeedDefault(metrics.avgSpeed, unitFormat).formatWithValue(ctx)
            } else {
                null
            }
            setTextOrHideInParent(avgSpeed, tvSpeedAvg)

            // Charts and elevation are only filled for more than 2 points. With fewer,
            // elevationData stays null, so export and PDF get no profile.
            if (metrics.pointCount() > 2) {
                // Imported tracks that lack the underlying values get a "[no data]" caption on the
                // affected chart.
                if (info.isImported) {
                    val noDataLabel = "[" + getString(R.string.no_data) + "]"
                    val labelTextSize = resources.getDimension(R.dimen.axis_view_label_text_size)
                    if (!info.hasSpeedValues && !info.hasTimestamps) {
                        axisViewSpeed.setViewLabel(noDataLabel)
                        axisViewSpeed.setViewLabelTextSize(labelTextSize)
                    }
                    if (!info.hasAccelerationValues) {
                        axisViewAcc.setViewLabel(noDataLabel)
                        axisViewAcc.setViewLabelTextSize(labelTextSize)
                    }
                }

                val res = resources
                // The line stroke is half of the profile_stroke_width dimension.
                val strokeWidth = res.getDimension(R.dimen.profile_stroke_width) / 2f
                val markerTextSize = res.getDimension(R.dimen.marker_label_text_size)

                // The speed chart is hidden only when the track is imported (or loading was
                // cancelled) and has neither timestamps nor speeds. Tracks recorded by the app
                // always get a chart.
                if ((canceled || info.isImported) && !info.hasTimestamps && !info.hasSpeedValues) {
                    (axisViewSpeed.parent as View).visibility = View.GONE
                } else {
                    // The data is prepared on Default. invalidate is then called back on Main,
                    // because views must be invalidated from the UI thread. Speed uses getPois
                    // with MAX aggregation, acceleration uses getWaypoints with AVG, and both mark
                    // segment boundaries on the x axis.
                    withContext(Dispatchers.Default) {
                        val paint = createLinePaint(Color.BLUE, strokeWidth)
                        axisViewSpeed.setData(metrics.getPois(), AxisView.DrawConfig(AxisView.DrawConfig.AggregateType.MAX, paint))
                        addXAxisLabels(axisViewSpeed, metrics)
                        speedLabel = axisViewSpeed.addLabel(ctx, 0f, 0f)
                    }
                    axisViewSpeed.invalidate()
                }

                if ((canceled || info.isImported) && !info.hasAccelerationValues) {
                    (axisViewAcc.parent as View).visibility = View.GONE
                } else {
                    withContext(Dispatchers.Default) {
                        val paint = createLinePaint(Color.RED, strokeWidth)
                        axisViewAcc.setData(metrics.getWaypoints(), AxisView.DrawConfig(AxisView.DrawConfig.AggregateType.AVG, paint))
                        addXAxisLabels(axisViewAcc, metrics)
                        accLabel = axisViewAcc.addLabel(ctx, 0f, 0f)
                    }
                    axisViewAcc.invalidate()
                }

                // A stored profile is used first; otherwise one is built from the track's own
                // points (see loadElevationData).
                val eleData = withContext(Dispatchers.Default) {
                    loadElevationData(info)
                }
                if (eleData != null && eleData.hasElevationData) {
                    // For segments after the first, the x axis starts at the segment's start
                    // distance within the whole track.
                    if (segment > 0) {
                        axisViewElevation.xStartOffset = metrics.startDistance.toFloat()
                    }
                    elevLabel = axisViewElevation.addMarker(ctx, 0f, 0f)
                    axisViewElevation.setDataSet(eleData, null)
                    updateElevationViews(eleData)
                } else {
                    viewflipperElevProfile.displayedChild = 2
                }
                elevationData = eleData
            }

            // The walk button appears only when the feature is on and the track has timestamps.
            // The menu is rebuilt so that group 123 shows now that trackInfo is set.
            if (AppFeatures.isTrackWalkEnabled(activity)) {
                btCollapseExpandWalk.visibility = if (info.hasTimestamps) View.VISIBLE else View.GONE
                activity?.invalidateOptionsMenu()
            }
        }
    }

    /**
     * A tap on the map preview opens the track, or the segment, on the main map.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        showOnMap()
        return true
    }

    private fun reloadElevation() {
        // Flips to child 0 while fetching. When the result arrives the stored profile is read
        // again: with data the chart is filled and child 1 is shown, otherwise child 2.
        if (trackId == -1L) return
        viewflipperElevProfile.displayedChild = 0
        val ctx = requireContext()
        val rm = ElevationStore.getOrCreate(ctx)
        rm.getOrFetchProfileAsync(trackId, segment, object : ElevationStore.ProfileCallback {
            override fun onResult(profileId: ElevationStore.ElevationResult) {
            val eleData = rm.getSegmentProfile(trackId, segment)
            elevationData = eleData
            if (eleData != null && eleData.hasElevationData) {
                elevLabel = axisViewElevation.addMarker(ctx, 0f, 0f)
                axisViewElevation.setDataSet(eleData, null)
                updateElevationViews(eleData)
                viewflipperElevProfile.displayedChild = 1
            } else {
                viewflipperElevProfile.displayedChild = 2
            }
            }
        })
    }

    private fun loadElevationData(info: PointOfInterest): Route? {
        // Returns null when the fragment is detached. A stored profile wins. Otherwise a Route is
        // built from the loaded points when the info says elevation values exist; its provider is
        // 3 for imported tracks and 1 otherwise. The menu reload check only excludes provider 2.
        val ctx = context ?: return null

        val storedData = ElevationStore.getOrCreate(ctx).getSegmentProfile(trackId, segment)
        if (storedData != null) return storedData

        val metrics = trackMetrics
        if (info.hasElevationValues && metrics != null) {
            val points = metrics.points
            val eleData = Route()
            var segmentStarts: ArrayList<*>? = null
            if (segment < 1) {
                segmentStarts = trackMetrics?.segments
            }
            // Uses points with !!, so this path requires the statistics to hold their point list.
            eleData.fromPoints(points!!)
            eleData.provider = if (info.isImported) 3 else 1
            return eleData
        }
        return null
    }

    /**
     * Prepares the walk along the track on first use, otherwise toggles the walk controls.
     */
    private fun updateElevationProfile() {
        // Returns silently when there are no statistics or info, or fewer than 2 points. The first
        // call builds WalkData and the map label on Default, sets the seek bar maximum in whole
        // seconds rounded up, scrolls the map into view and then expands. For example, a duration
        // of 125400 ms gives a maximum of 126.
        val metrics = trackMetrics ?: return
        val info = trackInfo ?: return

        val points = metrics.points
        if (points == null || points.size < 2)
            return

        val ctx = context ?: return

        if (!walkExpanded && !walkInitialized) {
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.Default) {
                    walkData = WalkData(points)
                    walkOverlay = mapFrag.findPointInfo(ctx, AGeoPoint(points.first())).apply { setText(info.getName()) }
                }

                // walkInitialized is only set once the build has finished.
                val wd = walkData ?: return@launch
                tvWalkTime.text = DateFormatter.formatMillis(wd.startTime)
                seekbarWalk.max = ceil(wd.duration / 1000.0).toInt()
                walkInitialized = true

                // Scrolls by the vertical distance between the top of the scroll root and the map
                // container, bringing the map up; a distance of zero or less means no scroll.
                if (root is ScrollView) {
                    val location = IntArray(2)
                    root.getLocationOnScreen(location)
                    val rootTop = location[1]
                    mapContainer.getLocationInWindow(location)
                    val scrollDist = location[1] - rootTop
                    if (scrollDist > 0) {
                        (root as ScrollView).smoothScrollBy(0, scrollDist)
                    }
                }

                toggleWalkExpanded()
            }
            return
        }

        toggleWalkExpanded()
    }

    private fun updateElevationViews(ele: Route?) {
        // With elevation data this fills min/max, gain, loss, the data source and the chart's
        // scale text; if the fragment is detached it does nothing at all. Without data it hides
        // the min/max, gain and loss rows.
        if (ele != null && ele.hasElevationData) {
            val ctx = context
            if (ctx != null) {
                tvAltMinMax.text = TextHelper.concatParts(
                    UnitFormatter.formatAltitude(ele.minElevation, unitFormat).formatWithValue(ctx),
                    " / ",
                    UnitFormatter.formatAltitude(ele.maxElevation, unitFormat).formatWithValue(ctx)
                )

                tvAltGain.text = TextHelper.concatParts(
                    "\u2197",
                    UnitFormatter.formatAltitude(ele.ascent, unitFormat).formatWithValue(ctx)
                )

                tvAltLoss.text = TextHelper.concatParts(
                    "\u2198",
                    UnitFormatter.formatAltitude(ele.descent, unitFormat).formatWithValue(ctx)
                )

                tvAltDataSource.text = getString(R.string.data_source) + ": " + ele.getProviderName(ctx)
                tvAltDataSource.visibility = View.VISIBLE

                tvElevationXYScale.text = axisViewElevation.xyScaleString
            }
            return
        }

        tvAltMinMax.setText(R.string.not_available)
        // The "not available" text is set first, but the row holding it is hidden straight after.
        hideParentView(tvAltMinMax)
        hideParentView(tvAltGain)
        hideParentView(tvAltLoss)
    }

    private fun setTextOrHide(text: String?, tv: TextView, parent: View) {
        // Blank text counts as missing. This method only hides the parent and never makes it
        // visible again.
        if (!text.isNullOrBlank()) {
            tv.text = text
        } else {
            parent.visibility = View.GONE
        }
    }

    private fun hideParentView(tv: TextView) {
        // Nothing happens when the parent is not a ViewGroup or there is no parent.
        tv.parent?.let {
            if (it is ViewGroup) {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Sets the text for the [tv] param.
     *
     * If the text is either null or blank, the parent ViewGroup will be hidden.
     * Otherwise, the parent ViewGroup will be animated.
     *
     * @param text the text to set on the TextView
     * @param tv the TextView (NAME, DESCRIPTION, ACTIVITY)
     */
    private fun setTextOrHideGroup(text: String?, tv: TextView) {
        // The as cast throws ClassCastException if the TextView's parent is not a ViewGroup.
        // Unlike setTextOrHideInParent, a later call with text fades the row back in.
        val parent = tv.parent as ViewGroup
        if (!text.isNullOrBlank()) {
            tv.text = text
            ViewAnimator2.fadeIn(context, parent)
        } else {
            ViewAnimator2.fadeOut(context, parent)
        }
    }

    /**
     * Sets the text for the [tv] view.
     *
     * If the text is either null or blank, the parent view will be hidden.
     * Otherwise, the text is set on the TextView.
     *
     * @param text the text to set on the TextView.
     * @param tv the TextView
     */
    private fun setTextOrHideInParent(text: String?, tv: TextView) {
        // The same as cast as in setTextOrHideGroup: a non-ViewGroup parent throws.
        val parent = tv.parent as ViewGroup

        setTextOrHide(text, tv, parent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is handled. All three row request codes update all three fields: the name
        // only when a new one is returned, while description and activity fade in, or out when
        // absent.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            1601, 1602, 1603 -> {
                val name = data?.getStringExtra("name")
                if (name != null) {
                    tvName.text = name
                }

                val desc = data?.getStringExtra("desc")
                setTextOrHideGroup(desc, tvDesc)

                val activity = data?.getStringExtra("activity")
                setTextOrHideGroup(activity, tvActivity)
            }
        }
    }

    override fun onClick(v: View) {
        // Unregistered views fall back to 1603. The request code becomes the dialog's "fcsd"
        // value: 0 for the name, 1 for the description and 2 for the activity. It is also the
        // target request code that reaches onActivityResult.
        val requestCode = viewToRequestCode[v] ?: 1603
        val fragment = TrackOptionsDialog()
        val bndl = Bundle()
        bndl.putLong("track_id", trackId)
        bndl.putInt(
            "fcsd",
            when (requestCode) {
                1602 -> 1
                1603 -> 2
                else -> 0
            }
        )
        fragment.arguments = bndl
        fragment.setTargetFragment(this, requestCode)
        DialogHelper.showChildDialog(this, fragment)
    }

    override fun onDestroyView() {
        // The load is cancelled before the views go away; cancellation takes effect at the
        // coroutine's next suspension point, such as a withContext switch.
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    override fun onPause() {
        // Pending ticks are removed and the handler dropped, leaving playback paused and not
        // walking; the next play creates a fresh handler.
        walkHandler?.let { wh ->
            wh.removeMessages(0)
            paused = true
            walking = false
            walkHandler = null
        }

        super.onPause()
    }

    private fun exportPdf(print: Boolean = false) {
        // Needs the loaded track info. Overlays and the walk button are hidden before the map
        // container and charts are rendered into the PDF. The file name carries the current
        // millisecond time, and the finished file is printed or shared according to print.
        val info = trackInfo ?: return

        val ctx = context ?: return

        // Disable icon, if visible.
        mapFrag.hideOverlays()
        btCollapseExpandWalk.visibility = View.GONE

        val outDir = SharedFileHelper.getSharedDir(ctx)
        val fName = "trackp_${System.currentTimeMillis()}.pdf"
        val outFile = File(outDir, fName)

        val helper = TrackPdfPrinter()
        val data = TrackPdfPrinter.PrintData(
            info,
            trackMetrics, // may be null
            elevationData, // may be null
            mapContainer,
            axisViewElevation,
            axisViewSpeed
        )

        helper.createPdf(ctx, data, outFile, object : TrackPdfPrinter.Callback {
            override fun onPdfCreated(pdfFile: File?) {
                // A null file means nothing is printed or shared.
                if (pdfFile == null) return
                if (print) {
                    TrackPdfPrinter.printFile(ctx, pdfFile)
                } else {
                    TrackPdfPrinter.shareFile(ctx, pdfFile)
                }
            }
        })
    }

    /**
     * A stroke-only, anti-aliased paint with round joins, used for the speed and acceleration
     * lines.
     */
    private fun createLinePaint(color: Int, strokeWidth: Float): Paint {
        return Paint().apply {
            this.color = color
            this.strokeWidth = strokeWidth
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeMiter = 2f
        }
    }

    private fun setSeekBarProgress(timeInMS: Long) {
        // Whole seconds since the walk start, truncated; for example, 12345 ms after the start
        // sets progress 12.
        seekbarWalk.progress = ((timeInMS - walkData!!.startTime) / 1000.0).toInt()
    }

    private fun toggleWalkPlayback() {
        // Pauses when playback is running and not paused. Otherwise it resumes or starts from the
        // seek bar's position, or from the start if that position is within 2 s of the end. It
        // returns early, leaving walking flipped, when no walk data exists yet.
        val wasWalking = walking
        walking = !wasWalking

        if (wasWalking && !paused) {
            paused = true
            walkHandler?.removeMessages(0)
        } else {
            val wd = walkData ?: return

            root.keepScreenOn = true

            // Example: a start of 1000000 ms and progress 30 give a walkTime of 1030000 ms.
            walkTime = wd.startTime + seekbarWalk.progress * 1000
            if (abs(walkData!!.endTime - walkTime) < 2000L) {
                // start at beginning, since the current position is too close to the end
                walkTime = walkData!!.startTime
            }

            if (walkHandler == null) {
                // The handler captures wd when it is created and is reused until onPause clears
                // it.
                walkHandler = object : Handler() {
                    private fun stopPlayback() {
                        removeMessages(0)
                        walking = false
                        updatePlayButton()
                        root.keepScreenOn = false
                    }

                    override fun handleMessage(msg: Message) {
                        // Each tick shows the current position, then advances walkTime. The paused
                        // and end checks come after the frame is drawn, so a pause still draws one
                        // final position.
                        val ctx = context ?: return

                        // The step is in track milliseconds per tick; the speed button's factor
                        // scales it.
                        val stepMS = btSpeedMultiply.multiplyFactor * 50

                        wd.positionAt(walkTime, walkPoint)

                        tvWalkTime.text = DateFormatter.formatMillis(walkPoint.time)

                        wd.positionAt(walkTime, walkPoint)

                        walkOverlay!!.location.setFromPoint(walkPoint.point)

                        val distString = UnitFormatter.formatDistance(walkPoint.distance, unitFormat).formatWithValue(ctx)
                        updateDistanceText(walkPoint, distString)

                        setSeekBarProgress(walkTime)

                        mapFrag.mapView.also { map ->
                            map.setMapCenter(walkOverlay!!.location)
                            map.refresh()
                        }

                        updateCursorLabels(walkPoint.distance.toFloat(), walkPoint)

                        walkTime += stepMS

                        // paused is also set by seek bar drags and by collapsing the walk
                        // controls, so those stop the loop here.
                        if (paused) {
                            stopPlayback()
                            return
                        }

                        // Past the end, the time is clamped to endTime, the seek bar moves to the
                        // last second and playback stops.
                        if (walkTime > walkData!!.endTime) {
                            walkTime = walkData!!.endTime
                            setSeekBarProgress(walkTime)
                            stopPlayback()
                            return
                        }

                        // The next tick is scheduled 20 ms later on the same handler.
                        walkHandler!!.sendEmptyMessageDelayed(0, 20L)
                    }
                }
            }

            // paused must be cleared before the first message, or the first tick would stop
            // playback at once.
            paused = false
            walkHandler?.sendEmptyMessage(0)
        }

        updatePlayButton()
    }

    private fun toggleWalkExpanded() {
        // Collapsing pauses playback, which stops the running loop at its next tick, and redraws
        // the full track. Expanding zooms to the tile layer's maximum zoom and centres on the walk
        // label. The label and the chart cursors are only shown while expanded.
        walkExpanded = !walkExpanded
        updatePlayButton()

        btCollapseExpandWalk.isSelected = walkExpanded

        if (!walkExpanded) {
            paused = true
            ViewAnimator2.fadeOut(activity, walkContainer)

            mapFrag.showTrackData(track!!, true)
        } else {
            ViewAnimator2.fadeIn(activity, walkContainer)

            mapFrag.mapView.also { map ->
                map.getTiledMapLayer()?.let { tileMapLay ->
                    map.setZoomLevel(tileMapLay.maxZoomLevel)
                }
                walkOverlay?.let { wo ->
                    map.setMapCenter(wo.location)
                }
            }
        }

        walkOverlay?.isEnabled = walkExpanded

        mapFrag.mapView.refresh()

        setLabelsVisible(walkExpanded)
    }

    private fun updatePlayButton() {
        // A selected button shows the play icon, so it is selected whenever playback is not
        // running.
        btPlayWalk.isSelected = !walking || paused
    }

    private fun setLabelsVisible(visible: Boolean) {
        // Each label's chart is redrawn after its visibility changes.
        speedLabel?.let { label ->
            label.visible = visible
            axisViewSpeed.invalidate()
        }
        elevLabel?.let { label ->
            label.visible = visible
            axisViewElevation.invalidate()
        }

        accLabel?.let { label ->
            label.visible = visible
            axisViewAcc.invalidate()
        }
    }

    private fun updateCursorLabels(distTraveled: Float, result: PointOnPathResult) {
        // Places each chart's cursor at the distance travelled, with the value at that point and
        // its formatted text. A chart whose label was never created is skipped.
        val ctx = context ?: return

        speedLabel?.let { label ->
            label.showLabel(
                distTraveled,
                result.speed.toFloat(),
                UnitFormatter.formatSpeedDefault(result.speed, unitFormat).formatWithValue(ctx)
            )

            axisViewSpeed.invalidate()
        }

        elevLabel?.let { label ->
            label.showLabel(
                distTraveled,
                result.elevation.toFloat(),
                UnitFormatter.formatAltitude(result.elevation, unitFormat).formatWithValue(ctx)
            )

            axisViewElevation.invalidate()
        }

        accLabel?.let { label ->
            label.showLabel(
                distTraveled,
                result.acceleration,
                UnitFormatter.formatAcceleration(result.acceleration, unitFormat).formatWithValue(ctx)
            )
            axisViewAcc.invalidate()
        }
    }

    private fun updateDistanceText(result: PointOnPathResult, distString: String) {
        // Builds text such as "1.5 km (12 km/h)", with an elevation line added only when the point
        // has elevation.
        val ctx = context ?: return
        val label = walkOverlay ?: return

        val sb = StringBuilder(distString)
        sb.append(" (")
        sb.append(UnitFormatter.formatSpeedDefault(result.speed, unitFormat).formatWithValue(ctx))
        sb.append(")")
        if (result.hasElevation) {
            sb.append("\n")
            sb.append(getString(R.string.elevation))
            sb.append(": ")
            sb.append(UnitFormatter.formatAltitude(result.elevation, unitFormat).formatWithValue(ctx))
        }
        label.setText(sb.toString())
    }

    private fun addXAxisLabels(axisView: AxisView, trackMetrics: CompositeTrackStats) {
        // Adds one extra x-axis mark at the start distance of each segment after the first; for
        // example, 3 segments give 2 marks.
        val segmentStats = trackMetrics.segments
        val size = segmentStats.size
        if (size > 1) {
            for (i in 1 until size) {
                val ss = segmentStats[i]

                axisView.xAxisExtraLabels.add(ss.startDistance.toFloat())
            }
        }
    }

    private fun registerClickTarget(tv: TextView, reqCode: Int) {
        // The click listener and the request code go on the parent row, not the TextView, and the
        // row's tag points back to the TextView.
        tv.parent.apply {
            val par = this as View
            par.tag = tv
            par.setOnClickListener(this@TrackDetailFragment)
            viewToRequestCode.put(par, reqCode)
        }
    }
}
