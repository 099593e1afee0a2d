/*
 * Shows live details of the current position in a bottom sheet's peek area and offers actions on
 * it. Every label is bound in onCreateView to LiveData of a PositionViewModel shared with the host
 * activity, so all display changes flow through that view model. The view model is fed by the
 * tracking service's location callback (registered on service connection, removed in onPause), by
 * the service's last known location when the view is built, and by setFeatureInfo. The buttons add
 * the position as a waypoint (optionally after reverse geocoding), share it, open a detail screen
 * or close the sheet, and the header icon is redrawn off the main thread on every resume.
 */
package app.bottomsheet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.activityViewModels

import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.TrackingServiceCallbacks.TrackingServiceCallback
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.ImageViewWRecycle
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.navigation.NavigationUpdateInfo

import app.geo.PhotonReverseGeocoder
import app.geo.reverseGeocode
import app.util.AppLog
import app.util.DialogHelper
import app.util.NetworkUtils
import app.dialogs.CoordinateFormatDialogFragment
import app.dialogs.ItemActionFragment

import com.miberen.mapapp.R.string as AppResources2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Its type argument is Location, the same type setFeatureInfo accepts.
 */
class WayPointPeekFragment : BaseBottomSheetFragment<Location>() {

    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageViewWRecycle

    /**
     * Stays zero until onCreateView reads the dimension; loadIconBitmap uses it from onResume,
     * which runs after the view exists.
     */
    private var iconSize = 0

    /**
     * Scoped to the activity, so the same instance outlives this fragment's view and is shared
     * with anything else in that activity using it.
     */
    private val viewModel: PositionViewModel by activityViewModels()

    /**
     * Returned unchanged by usesPeek.
     */
    private val peekEnabled = true

    private fun showView(view: View) {
        // Writes visibility only when the view is not already visible.
        if (view.visibility != View.VISIBLE) {
            view.visibility = View.VISIBLE
        }
    }

    private fun setTextOnly(view: TextView, value: String?) {
        view.text = value
    }

    private fun onAddWaypointClick(view: View) {
        attemptAddWaypoint()
    }

    private fun onShareWaypointClick(view: View) {
        shareWayPoint()
    }

    private fun onOpenDetailClick(view: View) {
        openDetailActivity()
    }

    private fun onCloseClick(view: View) {
        dismissSheet()
    }

    private fun onPeekClick(view: View) {
        // Does nothing until the view model can produce a waypoint; otherwise its geo point goes
        // to the dialog under the "gpoint" argument.
        val wp = viewModel.getWayPoint() ?: return
        val dlg = CoordinateFormatDialogFragment()
        val args = Bundle()
        args.putParcelable("gpoint", wp.getGeoPoint())
        dlg.arguments = args
        DialogHelper.showDialogSafely(activity, dlg)
    }

    private fun setValueOnly(view: InlineLabelAndValueView, value: String?) {
        view.setValueText(value)
    }

    private fun setLabelOnly(view: InlineLabelAndValueView, value: String?) {
        view.setLabelText(value)
    }

    private fun setValueOrEmpty(view: InlineLabelAndValueView, value: String?) {
        view.setValueText(value)
    }

    private fun setValueOrDefault(view: InlineLabelAndValueView, value: String?) {
        // A null value falls back to the same placeholder string set on this view before the first
        // orientation arrives.
        view.setValueText(value ?: getString(AppResources2.placeholderValue))
    }

    /**
     * GONE removes the view from layout, so missing heading details take no space; a later
     * non-null value makes it visible again.
     */
    private fun setTextOrHide(view: TextView, value: String?) {
        if (value != null) {
            view.text = value
            showView(view)
        } else {
            view.visibility = View.GONE
        }
    }

    private fun setTextIfPresent(view: TextView, value: String?) {
        view.text = value
    }

    private fun setTextAndRefresh(view: TextView, value: String?) {
        view.text = value
        // Each provider text change is followed by refreshPeek from the base sheet.
        refreshPeek()
    }

    private fun openDetailActivity() {
        try {
            val ctx = requireContext()
            // the activity class name is taken from a string resource
            val clz = Class.forName(ctx.getString(R.string.detail_activity_class))
            val i = Intent(ctx, clz)
            startActivity(i)

        } catch (e: ClassNotFoundException) {
            AppLog.logError(e)
        }
    }

    private fun loadIconBitmap() {
        // Requires the host activity to be a TileMapActivity.
        val act = activity as TileMapActivity

        // If either the overlay manager or its waypoint location overlay is missing, the icon is
        // left as it was.
        val overlayMgr = com.miberen.mapapp.MapViewHost.getOverlayManager(act) ?: return
        val locLayer = overlayMgr.waypointLocationOverlay ?: return

        // The arrow is drawn into an iconSize by iconSize ARGB_8888 bitmap on the Default
        // dispatcher at a fixed scale, then set on the image view back on Main.
        CoroutineScope(Dispatchers.Main).launch {
            val iconBitmap = withContext(Dispatchers.Default) {
                val bmp = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                locLayer.drawScaledArrow(canvas, 0.79f)
                bmp
            }

            ivIcon.setImageBitmap(iconBitmap)
        }
    }

    override fun onServiceConnected(service: TrackingService.TrackingBinder) {
        super.onServiceConnected(service)
        // Paired with the unregister call in onPause.
        service.registerCallback(trackingCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.ui_wp_peek, container, false)
        // Observers tied to the view lifecycle stop delivering once the view is destroyed, so they
        // never touch stale views.
        val owner = viewLifecycleOwner

        containerPeek = view.findViewById(R.id.containerPeek)
        containerPeek.setOnClickListener { onPeekClick(it) }

        ivIcon = view.findViewById(R.id.ivIcon)
        iconSize = resources.getDimensionPixelSize(DimenRes.peekIconSize)

        val ilavAcc = view.findViewById<InlineLabelAndValueView>(R.id.ilavAcc)
        viewModel.accuracy.observe(owner) { setValueOnly(ilavAcc, it) }

        val ilavAlt = view.findViewById<InlineLabelAndValueView>(R.id.ilavAlt)
        // Altitude uses both halves of one view: its text feeds the label and the distance feeds
        // the value.
        viewModel.altitudeText.observe(owner) { setLabelOnly(ilavAlt, it) }
        viewModel.altitudeDistance.observe(owner) { setValueOrEmpty(ilavAlt, it) }

        val ilavHead = view.findViewById<InlineLabelAndValueView>(R.id.ilavHead)
        // Shown until the first orientation value is observed.
        ilavHead.setValueText(getString(AppResources2.placeholderValue))
        viewModel.orientationText.observe(owner) { setValueOrDefault(ilavHead, it) }

        val tvHeadDetails = view.findViewById<TextView>(R.id.tvHeadDetails)
        viewModel.orientationDetails.observe(owner) { setTextOrHide(tvHeadDetails, it) }

        val tvTime = view.findViewById<TextView>(R.id.tvTime)
        viewModel.time.observe(owner) { setTextIfPresent(tvTime, it) }

        val tvProvider = view.findViewById<TextView>(R.id.tvProvider)
        viewModel.provider.observe(owner) { setTextAndRefresh(tvProvider, it) }

        val tvCoords = view.findViewById<TextView>(R.id.tvCoords)
        viewModel.coordinates.observe(owner) { setTextOnly(tvCoords, it) }

        val btnAddWP: Button = view.findViewById(R.id.btnAddWP)
        btnAddWP.setOnClickListener { onAddWaypointClick(it) }
        styleButton(btnAddWP)

        val btnShareWP = view.findViewById<Button>(R.id.btnShareWP)
        btnShareWP.setOnClickListener { onShareWaypointClick(it) }

        val btnOpenDetails = view.findViewById<Button>(R.id.btnOpenDetails)
        btnOpenDetails.setOnClickListener { onOpenDetailClick(it) }

        val btnClose = view.findViewById<Button>(R.id.btnClose)
        btnClose.setOnClickListener { onCloseClick(it) }

        // Seeds the view model with the service's last fix so the sheet has data before the next
        // location callback; without a bound service nothing is seeded.
        val lastLoc = getTrackingService()?.lastLocation
        if (lastLoc != null) {
            viewModel.onLocationChanged(lastLoc)
        }

        return view
    }

    override fun onPause() {
        // Stops location callbacks while paused so the view model is not updated for a hidden
        // sheet.
        getTrackingService()?.unregisterCallback(trackingCallback)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the icon each time the fragment resumes.
        loadIconBitmap()
    }

    private fun attemptAddWaypoint(): Boolean {
        // Returns false only when no waypoint is available; every other path returns true.
        val wp = viewModel.getWayPoint() ?: return false
        val act = requireActivity()

        // When the rating prompt is shown, adding the waypoint is skipped for this tap.
        if (AppHelper.promptRatingIfEligible(act)) return true

        val ctx = act.applicationContext
        // With a network, the name is reverse geocoded on the IO dispatcher behind a progress
        // message; a non-null result renames the waypoint and the add screen opens either way.
        // Without a network the screen opens at once with the existing name.
        if (NetworkUtils.isNetworkAvailable(ctx)) {
            CoroutineScope(Dispatchers.Main).launch {
                val tmA = act as TileMapActivity
                tmA.showProgressMessage(getString(AppResources2.reverseGeocodingProgress))
                val result = withContext(Dispatchers.IO) {
                    PhotonReverseGeocoder().reverseGeocode(wp)
                }
                tmA.hideProgressMessage()
                if (result != null) {
                    wp.setName(result)
                }
                startAddWaypointActivity(act, wp)
            }
        } else {
            startAddWaypointActivity(act, wp)
        }

        return true
    }

    private fun shareWayPoint() {
        val wp = viewModel.getWayPoint() ?: return
        val act = requireActivity()
        val asharePlaceFrag = ItemActionFragment()
        val args = Bundle()
        args.putInt("dbItemType", 0)
        // The single waypoint is sent as a one-element list under "tmpWPs" with item type 0.
        args.putParcelableArrayList("tmpWPs", arrayListOf(wp))
        asharePlaceFrag.arguments = args
        DialogHelper.showDialogSafely(act, asharePlaceFrag)
    }

    private fun startAddWaypointActivity(act: Activity, wp: WayPoint) {
        val i = Intent(act, AddWaypointFromMapActivity::class.java)
        // The waypoint travels as the "wp" extra, and the sheet is dismissed right after the
        // activity starts.
        i.putExtra("wp", wp)
        act.startActivity(i)
        dismissSheet()
    }

    fun setFeatureInfo(ctx: Context, featureInfo: Location) {
        // The context argument is not used; the location goes straight to the view model.
        viewModel.onLocationChanged(featureInfo)
    }

    override fun usesPeek(): Boolean = peekEnabled

    override fun getPeekHeight(ctx: Context): Int {
        // Once laid out, the real measured height of the peek container is used, e.g. 180 px if it
        // measured 180 px; before layout the peekHeightDefault dimension stands in.
        return if (containerPeek.isLaidOut) {
            containerPeek.height
        } else {
            resources.getDimensionPixelSize(DimenRes.peekHeightDefault)
        }
    }

    /**
     * Only onLocationUpdate acts; the other callbacks are empty.
     */
    private val trackingCallback = object : TrackingServiceCallback {

        override fun onLocationUpdate(curLoc: Location?, orientation: Orientation?) {
            // Posting to the view's queue runs the update on the main thread, and altitude info is
            // read from the service when the posted block runs.
            containerPeek.post {
                viewModel.update(curLoc, orientation, getTrackingService()?.altitudeInfo)
            }
        }

        override fun onProgress(progress: Int, total: Int) {
            //ignored
        }

        override fun onTrackingUpdate(location: Location, orientation: Orientation?, isLastLocation: Boolean) {
            //ignored
        }


        override fun onNavigationUpdate(navInfo: NavigationUpdateInfo?) {
            //ignored
        }

        override fun onPointReached(point: AGeoPoint?) {
            //ignored
        }

        override fun onTimeUpdate(trackingDuration: Long) {
            //ignored
        }

        override fun onLastLocation(lastLocation: Location?) {
            //ignored
        }
    }


}
