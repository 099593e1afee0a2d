/*
 * Shows one SearchResult, passed in the fragment arguments, in a bottom sheet and offers save,
 * goto, share, show-on-map and nearby-search actions for it. onCreateView finds and wires the
 * views, binds the result through bindResult and then stores it in the searchResult field, which
 * the save, export and navigation paths read later. bindResult fills the text views, adds distance
 * and bearing from the last known location, and may start an asynchronous elevation query whose
 * callback fills tvElevation. Save and goto both go through buildWayPoint, which writes a waypoint
 * to the repository, then add it to the WAY_POINT overlay and hide the sheet. The goto button is
 * enabled only while trackingBinder is non-null, so updateGotoButton runs again from
 * onServiceConnected.
 */
package app.bottomsheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.preference.PreferenceManager
import app.db.SearchManager
import app.db.WayPointRepository
import app.dialogs.ItemActionFragment
import app.dialogs.MapTagsFragment
import app.geo.GroupDialogLauncher
import app.map.layers.SearchResultsOverlay
import app.map.layers.WayPointOverlay
import app.util.AppLog
import app.util.DialogHelper
import app.util.GeoDistance
import app.util.LastKnownLocator
import app.util.Measure
import app.util.NetworkUtils
import app.util.UnitFormatter
import app.util.setStringOrHide
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.MapHost
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.SignInListener
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingController
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.WebApiClient
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.view.IdLabelView
import org.json.JSONException
import org.json.JSONObject

/**
 * The bottomsheet fragment used to display single [SearchResult] details.
 */
class SearchResultFragment : BaseBottomSheetFragment<SearchResult>(),
    TrackingController.TrackingServiceListener {

    /**
     * Assigned in onCreateView after binding and null until then; saveWaypoint, buildWayPoint and
     * openExportDialog return early while it is null.
     */
    private var searchResult: SearchResult? = null
    /**
     * Shared by bindResult for both the distance and the bearing between the last known location
     * and the result.
     */
    private val geoCalculator = GeoDistance()

    /**
     * Header view whose measured height becomes the peek height once it has been laid out.
     */
    private lateinit var containerPeek: View
    private lateinit var idLabelView: IdLabelView
    private lateinit var btMore: ImageButton
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvPhone: TextView
    private lateinit var tvOpeningHours: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvExtra: TextView
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btNavigate: Button
    private lateinit var btSearchNearby: Button
    private lateinit var btWeather: Button

    private val peekEnabled = true

    override fun isPeekEnabled(): Boolean {
        return peekEnabled
    }

    /**
     * Before the first layout pass containerPeek reports a height of 0, so the peekHeight
     * dimension is used until then; containerPeek is lateinit, so this needs onCreateView to have
     * run first.
     */
    override fun getPeekHeight(ctx: Context): Int {
        return if (containerPeek.isLaidOut)
            containerPeek.height
        else
            resources.getDimensionPixelSize(DimenRes.peekHeight)
    }

    /**
     * Runs the base class handling first and then calls hideSheet.
     */
    override fun onSheetClosed() {
        super.onSheetClosed()
        hideSheet()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Every lateinit view field is assigned below, and bindResult and getPeekHeight both need
        // them.
        val v = inflater.inflate(ResourceIdTable.fragmentSearchResult,container, false)
        containerPeek = v.findViewById(ResourceIds.containerPeek)
        idLabelView = v.findViewById<IdLabelView>(ResourceIds.idLabel)
        btMore = v.findViewById<ImageButton>(ResourceIds.btMore)
        tvName = v.findViewById<TextView>(ResourceIds.tvName)
        tvDesc = v.findViewById<TextView>(ResourceIds.tvDesc)
        tvPhone = v.findViewById<TextView>(ResourceIds.tvPhone)
        tvOpeningHours = v.findViewById<TextView>(ResourceIds.tvOpeningHours)
        tvElevation = v.findViewById<TextView>(ResourceIds.tvElevation)
        tvBearing = v.findViewById<TextView>(ResourceIds.tvBearing)
        tvDistance = v.findViewById<TextView>(ResourceIds.tvDistance)
        coordsContainer = v.findViewById(ResourceIds.coordsContainer)
        tvCoords = v.findViewById<TextView>(ResourceIds.tvCoords)
        tvExtra = v.findViewById<TextView>(ResourceIds.tvExtra)
        btSave = v.findViewById<Button>(ResourceIds.btSave).apply {
            setOnClickListener { onSaveClick(it) }
            styleButton(this)
        }
        btGoto = v.findViewById<Button>(ResourceIds.btGoto)
        // The share listener is set here and set again in bindResult, which also enables the
        // button.
        btShare = v.findViewById<Button>(ResourceIds.btShare).apply {
            setOnClickListener { onExportClick(it) }
        }
        btWeather = v.findViewById<Button>(ResourceIds.btWeather)
        // Not stored in a field; it is made visible whatever the layout default is.
        v.findViewById<Button>(ResourceIds.btShowOnMap).apply {
            visibility = View.VISIBLE
            setOnClickListener { onShowOnMapClick(it) }
        }
        btNavigate = v.findViewById<Button>(ResourceIds.btNavigate)
        btSearchNearby = v.findViewById<Button>(ResourceIds.btSearchNearby)
        MapAppSpecificsProvider.get(context).getCachedSource(requireContext())

        // Reads the parcelable under "searchResult". With no arguments the field stays null; with
        // no context the views are left unbound, but the field is still stored.
        arguments?.let { args ->
            val searchResult = args.getParcelable<SearchResult>("searchResult")
            context.also { ctx ->
                if (searchResult != null && ctx != null) {
                    bindResult(ctx, searchResult)
                }
            }
            this.searchResult = searchResult
        }
        return v
    }

    /**
     * Binds the given search result.
     *
     * @param ctx The context.
     * @param searchResult The search result.
     */
    fun bindResult(ctx: Context, searchResult: SearchResult) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        idLabelView.text = searchResult.label

        // region more button
        if (searchResult.stringMap.isNotEmpty()) {
            btMore.visibility = View.VISIBLE
            btMore.setOnClickListener {
                showExtras(searchResult, it)
            }
        } else btMore.visibility = View.GONE
        // endregion

        tvName.text = searchResult.name
        tvDesc.setStringOrHide(searchResult.description)
        tvPhone.setStringOrHide(searchResult.phone)
        tvOpeningHours.setStringOrHide(searchResult.openingHours)

        // Distance and bearing need a last known location. Without one only tvDistance is hidden,
        // and tvBearing keeps whatever visibility it already had.
        LastKnownLocator.getLastKnownLocation(ctx)?.also { loc ->
            // Distance
            tvDistance.text = UnitFormatter.formatDistance(
                geoCalculator.distancePointToLocation(searchResult, loc),
                null
            ).formatWithValue(ctx)
            tvDistance.visibility = View.VISIBLE

            // Bearing
            if (prefs.getBoolean("mrkr_bear", true)) {
                val bearing = geoCalculator.bearingFromLocation(loc, searchResult).toFloat()
                tvBearing.text = StringBuilder(getString(ResourceIds2.bearingLabel))
                    .append(": ")
                    .append(
                        UnitFormatter.formatAngle(bearing, null)
                            .formatWithValue(ctx, Measure.TextStyle2.NORMAL)
                    )
                    .toString()
                tvBearing.visibility = View.VISIBLE
            } else {
                tvBearing.visibility = View.GONE
            }
        } ?: kotlin.run {
            tvDistance.visibility = View.GONE
        }

        // The nearby-search button is only ever made visible here; when query suggestions are off,
        // its layout default visibility stays.
        if (SearchManager.getInstance(ctx).isQuerySuggestionEnabled(ctx)) {
            btSearchNearby.setOnClickListener { this@SearchResultFragment.searchNearby(searchResult, it) }
            btSearchNearby.visibility = View.VISIBLE
        }

        // The coordinate format comes from the preferences, and " " is passed as the separator for
        // the formatted parts.
        CoordinateFormatFactory.getFormatter(ctx, prefs).formatUnitWithContext(ctx, searchResult, " ").also { coordsText ->
            tvCoords.text = coordsText
        }
        coordsContainer.visibility = View.VISIBLE

        // Whether goto is enabled depends on whether the tracking binder is bound yet.
        updateGotoButton()
        btShare.setOnClickListener { onExportClick(it) }
        btShare.isEnabled = true

        btWeather.visibility = View.GONE

        // The elevation text arrives later through a callback, while refreshPeek runs at once,
        // before any elevation value is set.
        loadElevation(ctx, searchResult)
        refreshPeek()
    }

    override fun updateGotoButton() {
        // trackingBinder is read once; the button stays disabled until the next call finds it
        // non-null.
        val tsb = trackingBinder
        btGoto.apply {
            setText(ResourceIds2.gotoLabel)
            setOnClickListener { this@SearchResultFragment.onGotoClick(it) }
            isEnabled = tsb != null
        }
    }

    /**
     * The binder argument is not used; updateGotoButton reads trackingBinder itself.
     */
    override fun onServiceConnected(service: TrackingService.TrackingBinder) {
        updateGotoButton()
    }

    private fun onExportClick(view: View) {
        openExportDialog()
    }

    private fun onGotoClick(view: View) {
        startNavigation()
    }

    private fun showExtras(searchResult: SearchResult, view: View) {
        // The tag map is passed to the dialog as a Serializable under "stringMap".
        DialogHelper.showDialogSafely(activity, MapTagsFragment().apply {
            arguments = Bundle().apply { putSerializable("stringMap", searchResult.stringMap) }
        })
    }

    private fun searchNearby(searchResult: SearchResult, view: View) {
        // Acts only inside a TileMapActivity. The group dialog gets the result turned into a
        // Location as its search centre.
        activity?.also {
            if (it is TileMapActivity) {
                GroupDialogLauncher.showSearchGroupsDialog(
                    it,
                    2317,
                    LastKnownLocator.toLocation(searchResult)
                )
            }
        }
    }

    /**
     * The request needs two conditions: the network must be available, and the "mrkr.fetch_height"
     * preference must be on (it defaults to false). Success delivers a JSONObject to
     * showElevation; failures go to ElevationErrorHandler.
     */
    private fun loadElevation(ctx: Context, gp: SearchResult) {
        if (NetworkUtils.isNetworkAvailable(ctx)) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            if (prefs.getBoolean("mrkr.fetch_height", false)) {
                WebApiClient.queryByGeoPoint(
                    ctx,
                    gp,
                    { showElevation(ctx, it) },
                    ElevationErrorHandler()
                )
            }
        }
    }

    private fun showElevation(context: Context, json: JSONObject) {
        // The callback can arrive after the fragment is detached, and getString would then throw,
        // so nothing is updated in that case.
        if (!isAdded) return

        try {
            // Expects a "result" array and reads only its first object. A missing array or an
            // empty one throws JSONException, which is logged. An object without "height" leaves
            // tvElevation unchanged.
            val ja = json.getJSONArray("result")
            val jResult = ja.getJSONObject(0)
            if (jResult != null && jResult.has("height")) {
                val h = jResult.getDouble("height")
                tvElevation.text =
                    getString(ResourceIds2.elevationLabel) + ": " + UnitFormatter.formatAltitude(
                        h,
                        null
                    ).formatWithValue(context)
            }
        } catch (e: JSONException) {
            AppLog.logErrorTagged(e)
        }
    }

    private fun onSaveClick(view: View) {
        saveWaypoint()
        hideSheet()
    }

    private fun onShowOnMapClick(view: View) {
        clearSearchOverlay()
        hideSheet()
    }

    /**
     * Only inside a TileMapActivity: removes the COMPASS_OVERLAY type from the overlay manager,
     * then redraws the map.
     */
    private fun clearSearchOverlay() {
        val activity = activity
        if (activity is TileMapActivity) {
            (activity as MapHost).getOverlayManager()?.also { om ->
                om.removeOverlay(MapOverlayManager.OVERLAY_TYPES.COMPASS_OVERLAY)
            }
            activity.mapView.invalidate()
        }
    }

    /**
     * Saves the waypoint based on the internal [SearchResult].
     *
     * @return If successful or at least the attempt.
     */
    private fun saveWaypoint(): Boolean {
        // Returns false only when there is no activity or no result. It returns true in every
        // other case, including when the rating prompt was shown and nothing was saved, and when
        // building the waypoint failed.
        val activity = activity ?: return false
        val searchResult = this.searchResult ?: return false

        // When the rating prompt is shown, this click saves nothing; a later click has to save.
        if (AppHelper.promptRatingIfEligible(activity)) {
            return true
        }

        val wp = buildWayPoint()
        if (wp != null) {
            // Cleanup (search) map overlay
            if (activity is TileMapActivity) {
                (activity as MapHost).getOverlayManager()?.also { om ->
                    (om.getOverlay(MapOverlayManager.OVERLAY_TYPES.COMPASS_OVERLAY) as SearchResultsOverlay?)?.removeResult(searchResult)

                    (om.getOverlay(MapOverlayManager.OVERLAY_TYPES.WAY_POINT) as WayPointOverlay).addWayPoint(wp)
                    activity.mapView.invalidate()
                    hideSheet()
                }
            }
            // Shown whenever a waypoint was built, even outside a TileMapActivity where no overlay
            // was updated.
            Toast.makeText(
                activity,
                ResourceIds2.waypointSaved,
                Toast.LENGTH_SHORT
            ).show()
        }
        return true
    }

    /**
     * Each call inserts a new record, with the true flag, and then reloads it by the insert id, so
     * the returned waypoint carries its stored id. Returns null when there is no context or
     * result, or when toWayPoint gives null.
     */
    private fun buildWayPoint(): WayPoint? {
        val ctx = context ?: return null
        val searchResult = searchResult ?: return null

        val wayPointManager = WayPointRepository.getOrCreate(ctx)
        return AppHelper.toWayPoint(ctx, searchResult)?.let {
            val insertId = wayPointManager.insertWayPoint(it, true)
            return wayPointManager.getWayPoint(insertId)
        }
    }

    private fun openExportDialog() {
        val ctx = context ?: return
        val searchResult = searchResult ?: return

        // Export does not persist anything: the converted waypoint is passed as a temporary list
        // under "tmpWPs", with dbItemType 0.
        val wp = AppHelper.toWayPoint(ctx, searchResult)

        val activity = activity
        DialogHelper.showDialogSafely(activity, ItemActionFragment().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 0)
                putParcelableArrayList("tmpWPs", arrayListOf(wp))
            }
        })
    }

    /**
     * The waypoint is built and stored before goto starts, and nothing happens if that fails. With
     * no binder the waypoint is still saved and drawn, but no goto is started.
     */
    private fun startNavigation() {
        val tsb = trackingBinder
        val wp = buildWayPoint() ?: return

        tsb?.startGotoPoint(wp.latitude, wp.longitude, wp.getName(), wp.id)

        val activity = activity
        if (activity is TileMapActivity) {
            (activity as MapHost).getOverlayManager()?.also { om ->
                (om.getOverlay(MapOverlayManager.OVERLAY_TYPES.WAY_POINT) as WayPointOverlay).addWayPoint(wp)
            }
        }
        hideSheet()
    }

    /**
     * Sets the search overlay's selected result to null and redraws, only inside a
     * TileMapActivity.
     */
    override fun clearSelection() {
        val activity = activity
        if (activity is TileMapActivity) {
            ((activity as MapHost).getOverlayManager()?.getOverlay(MapOverlayManager.OVERLAY_TYPES.COMPASS_OVERLAY) as SearchResultsOverlay?)
                ?.setSelectedResult(null)
            activity.mapView.invalidate()
        }
    }



    /**
     * Handles failures of the elevation request by logging the message at debug level only, so
     * tvElevation keeps its layout state.
     */
    class ElevationErrorHandler : SignInListener {
        override fun onSignInFailed(errorCode: SignInListener.SignInError, message: String?) {
            AppLog.logDebug(message)
        }
    }

    companion object
}
