/*
 * Lets the user set up a route from a start point to an optional end point, shows the computed
 * alternatives on the map and in a bottom sheet, and hands the chosen route to navigation.
 * onCreate reads the points from the arguments and starts routing in RouteViewModel. onCreateView
 * wires the header controls, inserts a separately inflated summary view into the activity's bottom
 * sheet and observes the view model's LiveData. User actions change view-model fields and call
 * calculateAlternatives or selectRoute, and the observers then redraw the overlay, the buttons and
 * the route summary. onDestroyView takes the inserted sheet content and the overlay back out.
 */
package app.route2

import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.prefs.NavigationPreferenceActivity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import com.miberen.mapapp.lists.FunctionObserver

import com.miberen.mapapp.AppResources
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.MapHost
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import routing.RouteAlternativesOverlay
import com.miberen.mapapp.route.AbstractRouteDetailsFragment
import com.miberen.mapapp.route.PathDistributionFragment
import com.miberen.mapapp.route.SurfaceDistributionFragment
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.view.ExpandableTitledLinearLayout
import com.miberen.mapapp.view.WideSeekbar
import com.google.android.material.bottomsheet.BottomSheetBehavior

import app.db.RouteDatabase
import app.dialogs.ConfirmDialog
import app.dialogs.NameEditFragment
import app.res.AnimRes
import com.miberen.mapapp.R.bool as ResourceFlags
import com.miberen.mapapp.R.string as StringRes
import app.route.Route
import app.route.RouteResult
import com.miberen.mapapp.R.string as ExtraStringResources
import app.routing.RouteType
import app.routing.RouteResult as RoutingResult
import app.util.AppLog
import app.util.DialogHelper
import app.util.ErrorFormatter
import app.util.Measure
import app.util.UnitFormatter
import app.view.ButtonGroupCoordinator

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The host activity must be a TileMapActivity, because the activity is cast to it in onCreateView
 * and in the close and cancel handlers, and that cast throws for any other host.
 */
class RouteSetupFragment : Fragment() {

    /**
     * Assigned in onCreateView and used later by finishWithRoute and onDestroyView, so those must
     * not run before the view has been created.
     */
    private lateinit var mapActivity: TileMapActivity
    /**
     * Stays null until initMapOverlay runs after the first route-type list arrives, and until then
     * every zoom, move and refresh made through ?. does nothing.
     */
    private var mapView: ScreenTileMapView2? = null
    /**
     * The cast throws if the overlay manager returns null or an overlay of another class for
     * ROUTE_ALT.
     */
    private var alternativesOverlay: RouteAlternativesOverlay? = null

    private lateinit var expandableSurfaceTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableRoadClassesTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableInstructionsTitleView: ExpandableTitledLinearLayout

    /**
     * Holds a copy of the bounding box of the last route shown, so showSelectedRoute can skip
     * rezooming when a new route fits inside it.
     */
    private var lastBox: BBox84? = null

    private var rootView: View? = null

    private lateinit var containerProgress: LinearLayout
    private lateinit var containerError: LinearLayout
    private lateinit var tvError: TextView

    private lateinit var btRouteInverse: ImageButton

    /**
     * These two button rows are enabled only while alternativesAvailable is true, as set by its
     * observer.
     */
    private lateinit var btRouteTypeCoordinator: ButtonGroupCoordinator
    private lateinit var btRouteAlternativesCoordinator: ButtonGroupCoordinator

    /**
     * Shown only when the view model has no end point; otherwise it is hidden and never given a
     * value mapper.
     */
    private lateinit var roundTripDistanceSeekbar: WideSeekbar

    /**
     * Inflated on its own and added to the activity's bottom sheet container rather than to this
     * fragment's view, which is why onDestroyView has to remove it by hand.
     */
    private lateinit var bottomSheetView: View
    private lateinit var tvDistance: TextView
    private lateinit var tvTime: TextView
    private lateinit var btStart: Button

    private lateinit var elevView: ElevationProfileView

    private lateinit var tvElevViewXYScale: TextView
    private lateinit var tvElevMin: TextView
    private lateinit var tvElevMax: TextView
    private lateinit var tvElevGain: TextView
    private lateinit var tvElevLoss: TextView

    /**
     * The currently selected button in each row is kept here so a click can deselect it directly
     * without scanning the group.
     */
    private var selectedRouteTypeButton: View? = null
    private var selectedAlternativeButton: Button? = null

    /**
     * Assigned only when the activity has a bottomSheet view, and showProgress, showBottomSheet
     * and toggleBottomSheet all read it.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * Built by createViewModelLazy from store, creation-extras and factory providers made from
     * this fragment, and created on first access.
     */
    internal val viewModel: RouteViewModel by createViewModelLazy(
        RouteViewModel::class,
        ActivityViewModelStoreProvider(this),
        FragmentCreationExtrasProvider(null, this),
        FragmentViewModelFactoryProvider(this)
    )

    /**
     * A single Measure instance is shared by every distance, duration and altitude formatting call
     * in this class.
     */
    private val formatter = Measure()

    /**
     * The rotation runs from 0 to 180 degrees over 300 ms around the button's centre and only
     * gives visual feedback, while the route itself is reversed by the view model.
     */
    private fun invertRoute() {
        val rotateAnimation = RotateAnimation(
            0f, 180f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation.duration = 300
        btRouteInverse.startAnimation(rotateAnimation)

        viewModel.reverseRoute(requireContext())
    }

    /**
     * Paired with showProgress and chosen by the alternativesAvailable observer, this hides the
     * spinner and shows the sheet at its peek height.
     */
    private fun showBottomSheet() {
        containerProgress.visibility = View.GONE
        bottomSheetView.visibility = View.VISIBLE
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Hides the summary sheet entirely while alternatives are being calculated.
     */
    private fun showProgress() {
        containerProgress.visibility = View.VISIBLE
        bottomSheetView.visibility = View.GONE
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Uses the start and end labels only when both are non-null, and otherwise asks the route
     * database for a unique name based on the default route name. For example, with a start name
     * of "A" and a null end name, the database name is used.
     */
    internal fun buildRouteTitle() = if (viewModel.startName.value != null && viewModel.endName.value != null) {
        getString(ExtraStringResources.routeStartEnd, viewModel.startName.value, viewModel.endName.value)
    } else {
        val db = RouteDatabase.getOrCreate(requireContext())
        db.uniqueName(getString(StringRes.defaultRouteName))
    }

    /**
     * Returns false for any coordinates, so this fragment filters out no touches.
     */
    fun shouldIgnoreTouch(x: Float, y: Float): Boolean {
        return false
    }

    /**
     * True only on a screen that is not flagged largeScreen and is in landscape, and in that case
     * the route options row is hidden and the buttons are built with the hide flag.
     */
    private fun shouldHideRouteTypes() = !resources.getBoolean(AppResources.largeScreen)
            && resources.getBoolean(ResourceFlags.landscape)

    /**
     * Runs at the end of every updateRouteTypeButtons call. Each route-list emission therefore
     * fetches the map view and overlay again, notifies the activity again, hides the sheet and
     * recalculates the alternatives.
     */
    private fun initMapOverlay(ctx: Context) {
        mapView = mapActivity.getMapView()
        // 30 is the layer id of the route alternatives overlay
        alternativesOverlay = mapActivity.getOverlayManager().getOverlay(MapOverlayManager.OVERLAY_TYPES.ROUTE_ALT) as RouteAlternativesOverlay
        mapActivity.onRouteSetupStarted()
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        viewModel.calculateAlternatives(ctx)
    }

    /**
     * Returns true only when a fragment with the tag exists and a removal was committed. The
     * commit runs asynchronously, so the fragment may still be attached right after this returns.
     */
    private fun removeFragmentByTag(tag: String): Boolean =
        (parentFragmentManager.findFragmentByTag(tag))?.let {
            parentFragmentManager
                .beginTransaction()
                .remove(it)
                .commit()
            true
        } ?: false

    /**
     * The instructions header is collapsed whether or not an instructions fragment was found, and
     * the result only reports whether one was removed.
     */
    fun closeInstructions(): Boolean {
        val ret = removeFragmentByTag("frag_instr")
        expandableInstructionsTitleView.setExpanded(false)
        return ret
    }

    /**
     * Checks instructions first and the name-search fragment second, returning true as soon as one
     * is closed. The surface and road-class fragments are not covered here.
     */
    fun closeDetailFragments(): Boolean {
        if (closeInstructions()) return true
        return removeFragmentByTag("frag_spec_loc_by_name")
    }

    /**
     * Each alternative contributes its via points when it has any, or else its settle points
     * converted to AGeoPoint. The lists stay in routes order, so an overlay index matches
     * selectedIndex.
     */
    private fun drawRoute(routeResult: RoutingResult) {
        alternativesOverlay?.setRoutes(routeResult.routes.map { it.getViaPoints() ?: it.routeSettlePoints.map { p -> AGeoPoint(p) } })
    }

    /**
     * Picks its points the same way drawRoute does, and the finished callback fills the scale,
     * min, max, gain and loss labels.
     */
    private fun showElevationProfile(route: RouteResult) {

        elevView.loadElevation(
            (route.getViaPoints() ?: route.routeSettlePoints.map { AGeoPoint(it) }),
            object : Route.RouteCallback {
                override fun onStarted() {

                }

                override fun onFinished(elevationDataSet: Route) {
                    // The callback can arrive after the fragment has left its context, so it
                    // returns early instead of formatting with a missing Context.
                    val ctx = context ?: return
                    tvElevViewXYScale.text = elevView.xyScaleString
                    val valGain = UnitFormatter.formatAltitude(
                        elevationDataSet.ascent,
                        formatter
                    ).formatWithValue(ctx)
                    val valLoss = UnitFormatter.formatAltitude(
                        elevationDataSet.descent,
                        formatter
                    ).formatWithValue(ctx)

                    tvElevMin.text = UnitFormatter.formatAltitude(
                        elevationDataSet.minElevation,
                        formatter
                    ).formatWithValue(ctx)
                    tvElevMax.text = UnitFormatter.formatAltitude(
                        elevationDataSet.maxElevation,
                        formatter
                    ).formatWithValue(ctx)
                    tvElevGain.text = valGain
                    tvElevLoss.text = valLoss
                }
            })
    }

    /**
     * A missing start point throws IllegalStateException, so the fragment cannot be created
     * without one. A null end point is passed on, and the name lookup flag stays false unless the
     * argument is present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var startPoint: AGeoPoint? = null
        var endPoint: AGeoPoint? = null
        var fetchStartName = false

        arguments?.let {
            startPoint = BundleCompat.getParcelable(it, "startPoint", AGeoPoint::class.java)
            endPoint = BundleCompat.getParcelable(it, "endPoint", AGeoPoint::class.java)

            if (it.containsKey("fetchStartName"))
                fetchStartName = it.getBoolean("fetchStartName")
        }

        startPoint?.let {
            viewModel.startRouting(requireContext(), it, endPoint, fetchStartName)
        } ?: throw IllegalStateException("start point is missing !!")
    }

    /**
     * The bottom sheet behavior is assigned before the observers are registered, because the
     * alternativesAvailable observer immediately calls showProgress or showBottomSheet, which use
     * it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(ResourceIdTable.fragmentRouteSetup, container, false)
        // Window insets are applied to the header container only in edge-to-edge mode.
        if (EdgeToEdgeHelper.isEdgeToEdge()) {
            val topLayout = view.findViewById<LinearLayout>(ResourceIds.headerContainer)
            EdgeToEdgeHelper.applyInsets(topLayout)
        }
        rootView = view

        if (shouldHideRouteTypes()) {
            view.findViewById<ViewGroup>(ResourceIds.routeOptionsContainer).visibility = View.GONE
        }

        // Close and cancel run the same handler, and both let the activity's action controller
        // dismiss this fragment.
        view.findViewById<View>(ResourceIds.btClose)
            .setOnClickListener {
                val act = activity as TileMapActivity
                act.getMapActionController().dismissCalcRouteFragment()
            }

        containerProgress = view.findViewById(ResourceIds.containerProgress)
        containerError = view.findViewById(ResourceIds.containerError)
        tvError = view.findViewById(ResourceIds.tvError)

        view.findViewById<Button>(ResourceIds.btCancel)
            .setOnClickListener {
                val act = activity as TileMapActivity
                act.getMapActionController().dismissCalcRouteFragment()
            }

        // The start editor is prefilled with the text currently displayed, while the end editor
        // uses the view model's value or an empty string.
        view.findViewById<TextView>(ResourceIds.tvStartName)
            .also { tv ->
                tv.setOnClickListener {
                    openNameEditor(tv.text.toString(), "editStart")
                }
                // Observers are bound to viewLifecycleOwner, so they stop when the view is
                // destroyed even though the view model lives on.
                viewModel.startName.observe(viewLifecycleOwner, FunctionObserver { startName ->
                    tv.text = startName
                })
            }

        view.findViewById<TextView>(ResourceIds.tvEndName)
            .also { tv ->
                tv.setOnClickListener {
                    openNameEditor(viewModel.endName.value ?: "", "editEnd")
                }
                viewModel.endName.observe(viewLifecycleOwner, FunctionObserver { endName ->
                    tv.text = endName
                })
            }

        roundTripDistanceSeekbar = view.findViewById(ResourceIds.roundTripDistanceSeekbar)
        // A round trip has no end point, so its length comes from this seekbar. Values reported
        // with fineTuning true are ignored, and any other value updates searchRadius and triggers
        // a new calculation.
        if (viewModel.hasNoEndPoint) {
            val ctx = requireContext()
            val valueMapper = WideSeekbar.LinearValueMapper(ctx, 2.5f, 50f, 25f)
            valueMapper.setListener(object : WideSeekbar.ValueListener<Float> {
                override fun onValueChanged(value: Float, fineTuning: Boolean) {
                    if (!fineTuning) {
                        viewModel.searchRadius = value
                        viewModel.calculateAlternatives(requireContext())
                    }
                }
            })
            roundTripDistanceSeekbar.setValueMapper(valueMapper)
            roundTripDistanceSeekbar.visibility = View.VISIBLE
        } else {
            roundTripDistanceSeekbar.visibility = View.GONE
        }

        btRouteInverse = view.findViewById<ImageButton>(ResourceIds.btRouteInverse).also { ib ->
            ib.setOnClickListener {
                invertRoute()
            }
        }

        btRouteTypeCoordinator = ButtonGroupCoordinator(view.findViewById(ResourceIds.routeTypeButtons))
        btRouteAlternativesCoordinator = ButtonGroupCoordinator(view.findViewById(ResourceIds.routeAlternativeButtons))

        val ctx = requireContext()
        mapActivity = activity as TileMapActivity

        // Inflated with the container only for layout parameters and not attached, because it is
        // added to the activity's bottom sheet further down.
        bottomSheetView = inflater.inflate(ResourceIdTable.routeSetupBottomSheet, container, false)
        bottomSheetView.visibility = View.GONE

        tvDistance = bottomSheetView.findViewById(ResourceIds.tvDistance)
        tvTime = bottomSheetView.findViewById(ResourceIds.tvTime)
        // The start button stays disabled until the alternativesAvailable observer enables it.
        btStart = bottomSheetView.findViewById<Button>(ResourceIds.btStart)
            .also { bt -> bt.isEnabled = false }
        btStart.setOnClickListener {
            startNavigation()
        }

        bottomSheetView.findViewById<Button>(ResourceIds.btMore)
            .also { bt ->
                bt.setOnClickListener {
                    // The menu holds two items, save with id 1 and settings with id 2, and the
                    // click handler dispatches on those ids.
                    val popup = PopupMenu(ctx, bt)
                    val menu = popup.menu
                    menu.add(Menu.NONE, 1, 0, ResourceIds2.saveRoute)
                    menu.add(Menu.NONE, 2, 0, ResourceIds2.settings)
                    popup.setOnMenuItemClickListener {
                        return@setOnMenuItemClickListener when (it.itemId) {
                            1 -> {
                                // Names the selected route with buildRouteTitle and stores it.
                                // With no selected route nothing is saved, but the click is still
                                // reported as handled.
                                val db = RouteDatabase.getOrCreate(ctx)
                                viewModel.selectedRouteData.value?.let { route ->
                                    route.routeInfo.setName(buildRouteTitle())
                                    db.saveRoute(route)
                                    Toast.makeText(ctx, ResourceIds2.routeSaved, Toast.LENGTH_SHORT).show()
                                }
                                true
                            }

                            2 -> {
                                startActivity(Intent(activity, NavigationPreferenceActivity::class.java))
                                true
                            }

                            10 -> {
                                viewModel.provider?.let {
                                    ConfirmDialog().also { dlg ->
                                        dlg.arguments = Bundle().also { args ->
                                            args.putString("msg", "Provider: ${viewModel.selectedRouteData.value?.routeInfo?.startLabel}\nRouteProvider ID: ${it.id}\n")
                                            args.putBoolean("bt.neg.visible", false)
                                        }
                                        DialogHelper.showDialogSafely(activity, dlg)
                                    }
                                }
                                true
                            }

                            else -> false
                        }
                    }
                    popup.show()
                }
            }

        // Sets xyScaleMax to 10.0 before any profile is loaded.
        elevView = bottomSheetView.findViewById<ElevationProfileView>(ResourceIds.elevationProfile)
            .also { ev -> ev.xyScaleMax = 10.0 }
        tvElevViewXYScale = bottomSheetView.findViewById(ResourceIds.tvElevXyScale)
        tvElevMin = bottomSheetView.findViewById(ResourceIds.tvElevMin)
        tvElevMax = bottomSheetView.findViewById(ResourceIds.tvElevMax)
        tvElevGain = bottomSheetView.findViewById(ResourceIds.tvElevGain)
        tvElevLoss = bottomSheetView.findViewById(ResourceIds.tvElevLoss)

        // Expanding a section adds its detail fragment under a fixed tag inside the section, and
        // collapsing removes it by that tag. showSelectedRoute later refreshes the fragment found
        // under the same tag.
        expandableSurfaceTitleView = bottomSheetView.findViewById<ExpandableTitledLinearLayout>(ResourceIds.expandableSurface).also { vg ->
            vg.setExpandedStateChangedListener(object : ExpandableTitledLinearLayout.ExpandedStateListener {
                override fun onExpandedStateChanged(expanded: Boolean) {
                    if (expanded) {
                        parentFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(AnimRes.expandIn, AnimRes.expandOut)
                            .add(ResourceIds.expandableSurface, SurfaceDistributionFragment(), "frag_surface")
                            .commit()
                    } else {
                        removeFragmentByTag("frag_surface")
                    }
                }
            })
        }

        expandableRoadClassesTitleView = bottomSheetView.findViewById<ExpandableTitledLinearLayout>(ResourceIds.expandableRoadClasses).also { vg ->
            vg.setExpandedStateChangedListener(object : ExpandableTitledLinearLayout.ExpandedStateListener {
                override fun onExpandedStateChanged(expanded: Boolean) {
                    if (expanded) {
                        parentFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(AnimRes.expandIn, AnimRes.expandOut)
                            .add(ResourceIds.expandableRoadClasses, PathDistributionFragment(), "frag_road_classes")
                            .commit()
                    } else {
                        removeFragmentByTag("frag_road_classes")
                    }
                }
            })
        }

        // Instructions go into their own container with slide animations, while the other two
        // sections expand in place.
        expandableInstructionsTitleView = bottomSheetView.findViewById<ExpandableTitledLinearLayout>(ResourceIds.expandableInstructions).also { vg ->
            vg.setExpandedStateChangedListener(object : ExpandableTitledLinearLayout.ExpandedStateListener {
                override fun onExpandedStateChanged(expanded: Boolean) {
                    if (expanded) {
                        parentFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(AnimRes.slideIn, AnimRes.slideOut)
                            .add(ResourceIds.instructionsContainer, InstructionsFragment(), "frag_instr")
                            .commit()
                        // collapse the bottom sheet
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
                    } else {
                        closeInstructions()
                    }
                }
            })
        }

        // If the activity has no bottomSheet view, nothing is inserted and bottomSheetBehavior
        // stays uninitialized. Clicking the sheet toggles it between collapsed and expanded.
        mapActivity.findViewById<LinearLayout>(ResourceIds.bottomSheet)?.also { bottomSheet ->
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            bottomSheetBehavior.peekHeight = resources.getDimensionPixelSize(DimenRes.bottomSheetPeekHeight)
            bottomSheetBehavior.isHideable = false
            bottomSheet.addView(bottomSheetView)
            bottomSheet.setOnClickListener {
                toggleBottomSheet()
            }
        }

        // Null messages are ignored, and a non-null one replaces the progress panel with the error
        // panel.
        viewModel.errorMessage.observe(viewLifecycleOwner, FunctionObserver { errMsg ->
            if (errMsg != null) {
                showError(errMsg)
            }
        })

        // Routing is requested after the error observer is registered, and LiveData still delivers
        // the latest value to the observers added below.
        viewModel.requestRoutes(requireContext())

        viewModel.routeList.observe(viewLifecycleOwner, FunctionObserver { routes ->
            updateRouteTypeButtons(routes)
        })

        viewModel.alternativeCount
            .observe(viewLifecycleOwner, FunctionObserver { count ->
                updateAlternativeButtons(count)
            })

        // Each selection change is passed on to the overlay and the map is redrawn, which does
        // nothing while the overlay is still null.
        viewModel.selectedIndex.observe(viewLifecycleOwner, FunctionObserver { value ->
            alternativesOverlay?.let {
                it.setSelectedIndex(value)
                mapView?.refresh()
            }
        })

        // When false, the progress panel is shown, both button rows are disabled and the start
        // button is dimmed to half opacity. When true, the sheet is shown and everything is
        // enabled.
        viewModel.alternativesAvailable.observe(viewLifecycleOwner, FunctionObserver { available ->
            if (!available) {
                showProgress()
            } else {
                showBottomSheet()
            }
            btStart.isEnabled = available
            btStart.alpha = (if (available) 1f else .5f)
            AppLog.d("route ready: $available")
            btRouteTypeCoordinator.setEnabled(available)
            btRouteAlternativesCoordinator.setEnabled(available)
        })

        // Null results are skipped, so the last drawn alternatives stay visible while a new
        // calculation runs.
        viewModel.routeResult.observe(viewLifecycleOwner, FunctionObserver { routeResult ->
            routeResult?.let {
                drawRoute(it)
            }
        })

        viewModel.selectedRouteData.observe(viewLifecycleOwner, FunctionObserver { selectedRoute ->
            showSelectedRoute(selectedRoute)
        })

        return view
    }

    /**
     * Registers the result listener under the action key and passes the same key as actionCode to
     * the dialog, so onNameEditResult receives "editStart" or "editEnd". The listener ends with
     * the view's lifecycle.
     */
    private fun openNameEditor(currentText: String, actionKey: String) {
        parentFragmentManager.setFragmentResultListener(actionKey, viewLifecycleOwner, this::onNameEditResult)
        NameEditFragment().also { dlg ->
            dlg.arguments = Bundle().also { args ->
                args.putString("name.sug", currentText)
                args.putString("actionCode", actionKey)
            }
            DialogHelper.showDialogSafely(activity, dlg)
        }
    }

    /**
     * Does nothing when no fragment carries the tag, and any fragment found is assumed to extend
     * AbstractRouteDetailsFragment.
     */
    private fun refreshDetailsFragment(tag: String) {
        parentFragmentManager.findFragmentByTag(tag)?.let {
            (it as AbstractRouteDetailsFragment).refresh()
        }
    }

    /**
     * Rebuilds the whole row on each emission and marks the button equal to selectedRoute.
     * Clicking the current type does nothing, while another type moves the selection, stores it
     * and recalculates.
     */
    private fun updateRouteTypeButtons(routeTypes: List<RouteType>) {
        val ctx = context ?: return
        btRouteTypeCoordinator.clear()
        routeTypes.forEach { rt ->
            val btn = RouteDialogs.createRouteTypeButton(ctx, rt, shouldHideRouteTypes(), btRouteTypeCoordinator.container)
            btn.isSelected = rt == viewModel.selectedRoute
            if (btn.isSelected) {
                selectedRouteTypeButton = btn
            }
            btn.setOnClickListener { v ->
                if (rt != viewModel.selectedRoute) {
                    selectedRouteTypeButton?.isSelected = false
                    btn.isSelected = true
                    selectedRouteTypeButton = btn
                    viewModel.selectedRoute = rt
                    viewModel.calculateAlternatives(ctx)
                }
            }
            btRouteTypeCoordinator.addButton(btn)
        }
        initMapOverlay(ctx)
    }

    /**
     * The row is shown only for two or more alternatives, with 1-based labels. For example, a
     * count of 3 gives buttons "1", "2" and "3" for indexes 0, 1 and 2, while a count of 0 or 1
     * hides the row without clearing it.
     */
    private fun updateAlternativeButtons(routeAlternativesCount: Int) {
        val ctx = context ?: return
        val showAlternatives = routeAlternativesCount > 1
        btRouteAlternativesCoordinator.container.visibility =
            if (showAlternatives) View.VISIBLE else View.GONE
        if (showAlternatives) {
            btRouteAlternativesCoordinator.clear()
            for (i in 0..<routeAlternativesCount) {
                val btn = RouteDialogs.createLabelButton(ctx, "${i + 1}", btRouteAlternativesCoordinator.container)
                // A null selectedIndex leaves every button unselected, and the selected button is
                // also set in bold.
                btn.isSelected = viewModel.selectedIndex.value?.let { idx ->
                    i == idx
                } ?: false
                if (btn.isSelected) {
                    btn.typeface = Typeface.DEFAULT_BOLD
                    selectedAlternativeButton = btn
                }

                btn.setOnClickListener { v ->
                    if (viewModel.selectedIndex.value == null || i != viewModel.selectedIndex.value) {
                        selectedAlternativeButton?.let {
                            it.isSelected = false
                            it.typeface = Typeface.DEFAULT
                        }

                        btn.isSelected = true
                        btn.typeface = Typeface.DEFAULT_BOLD
                        selectedAlternativeButton = btn
                        viewModel.selectRoute(i)
                    }
                }

                btRouteAlternativesCoordinator.addButton(btn)
            }
        }

    }

    /**
     * The raw message goes through ErrorFormatter before it is displayed.
     */
    private fun showError(errMsg: String) {
        containerProgress.visibility = View.GONE
        containerError.visibility = View.VISIBLE
        val ctx = requireContext()
        val finalMsg = ErrorFormatter.format(errMsg, ctx)
        tvError.text = finalMsg
    }

    /**
     * Runs SaveNavStateCoroutine on the IO dispatcher and continues on the main thread. A non-null
     * result starts navigation, removes this fragment and notifies the activity. onDestroyView,
     * which the removal triggers, also calls onRouteSetupFinished, and a null result leaves the
     * fragment in place.
     */
    private fun finishWithRoute() {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO, SaveNavStateCoroutine(this@RouteSetupFragment))
            result?.let {
                mapActivity.startNavigation(it)
                mapActivity.supportFragmentManager.beginTransaction()
                    .remove(this@RouteSetupFragment)
                    .commit()
                mapActivity.onRouteSetupFinished()
            }
        }
    }

    /**
     * The alternatives overlay is removed before the navigation state is saved, so the candidate
     * lines are gone once navigation starts.
     */
    private fun startNavigation() {
        mapActivity.getOverlayManager().removeOverlay(MapOverlayManager.OVERLAY_TYPES.ROUTE_ALT)
        finishWithRoute()
    }

    /**
     * Zooms only when the new box does not fit inside the last one, using one level below the
     * fitting zoom and no lower than the layer's minimum, or 0 without a layer. For example, a fit
     * of 12 gives 11, and a fit of 1 with a minimum of 2 gives 2. The map is recentred every time.
     */
    private fun showSelectedRoute(selectedRoute: RouteResult?) {
        if (selectedRoute == null) return
        val ctx = context ?: return

        showBottomSheet()

        selectedRoute.bBox.also { bbox ->
            val center = bbox.getCenter()
            if (lastBox?.containsBox(bbox) != true) {
                mapView?.also { mv ->
                    val newZoom = mv.getZoomLevelForBox(bbox) - 1
                    val minZoom = mv.tiledMapLayer?.minZoomLevel ?: 0
                    mv.setZoomLevel(max(newZoom, minZoom))
                }
            }
            // Copied so that later changes to the route's box do not affect the containment check.
            lastBox = BBox84(bbox)
            mapView?.moveMap(center.latitude, center.longitude, 0f, 0f, true)
            mapView?.refresh()
        }
        selectedRoute.routeInfo.also { info ->
            val valDistance = UnitFormatter.formatDistance(info.distance, formatter)
            tvDistance.text = valDistance.formatWithValue(ctx)
            // The duration shown is the route info's endTime, formatted by formatDuration.
            val valTime = UnitFormatter.formatDuration(info.endTime, formatter)
            tvTime.text = valTime.formatWithValue(ctx)
        }

        showElevationProfile(selectedRoute)

        // Without legs the surface section is hidden, and without segments the road-class section
        // is hidden. Otherwise any open detail fragment is refreshed for the new route.
        if (selectedRoute.legs == null) {
            expandableSurfaceTitleView.visibility = View.GONE
        } else {
            refreshDetailsFragment("frag_surface")
        }

        if (selectedRoute.segments == null) {
            expandableRoadClassesTitleView.visibility = View.GONE
        } else {
            refreshDetailsFragment("frag_road_classes")
        }
    }

    /**
     * Results with no "name" entry and any other request key are ignored, and the observers show
     * the new names.
     */
    private fun onNameEditResult(reqKey: String, bundle: Bundle) {
        when (reqKey) {
            "editStart" -> bundle.getString("name")?.let { value ->
                viewModel.startName.value = value
            }

            "editEnd" -> bundle.getString("name")?.let { value ->
                viewModel.endName.value = value
            }
        }
    }

    /**
     * Ignored until alternatives are available. Any state other than collapsed goes to collapsed,
     * and collapsed goes to expanded.
     */
    private fun toggleBottomSheet() {
        if (viewModel.alternativesAvailable.value != true) return

        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
    }

    /**
     * Takes the inserted summary view back out of the activity's bottom sheet, notifies the
     * activity, removes the alternatives overlay and redraws the map before the view itself is
     * torn down.
     */
    override fun onDestroyView() {
        mapActivity.findViewById<LinearLayout>(ResourceIds.bottomSheet)?.let { ll ->
            ll.removeView(bottomSheetView)
        }

        mapActivity.onRouteSetupFinished()

        mapActivity.getOverlayManager()
            .removeOverlay(MapOverlayManager.OVERLAY_TYPES.ROUTE_ALT)
        mapView?.refresh()

        super.onDestroyView()
    }

    companion object
}
