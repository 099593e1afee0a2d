/*
 * Shows a bottom sheet for one drawn map feature and reads everything it displays from a
 * FeatureInfoViewModel scoped to the host activity. When the fragment is created with a "dfi"
 * argument, showFeatureInfo loads that feature into the view model. It also selects the feature on
 * the map's features overlay, redraws the map, gives the overlay to the view model and calls
 * updateSheet. MainContent picks a landscape or portrait body from a boolean resource, always adds
 * the button row, and shows any pending result until its dismiss callback clears it. clearOverlay
 * removes the selection again and redraws the map.
 */
package app.bottomsheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.MapOverlayManager
import com.miberen.mapapp.R.drawable as AppDrawables
import com.miberen.mapapp.R.string as AppStrings
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.layers.DrawnFeatureInfo
import com.miberen.mapapp.layers.GDFeaturesOverlay
import com.miberen.mapapp.R.string as CommonStrings
import app.route2.RouteBuilder
import app.dialogs.ItemActionFragment
import app.geo.features.GdObjectType
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.R.bool as ResourceFlags
import app.theme.MapAppThemeDayNight as mapAppThemeDayNight
import ui.showSelectedObject
import app.util.DialogHelper
import app.util.toGeoPoint

/**
 * Vector feature main content.
 */
class JPCBottomSheetVectorFeatureMainFragment : BaseBottomSheetFragment<DrawnFeatureInfo>() {

    /**
     * Scoped to the host activity, so the selection, title, distance and toggle state outlive this
     * fragment's view and are shared with any other fragment of the same activity that requests
     * this view model type.
     */
    private val viewModel: FeatureInfoViewModel by activityViewModels()

    companion object

    @Composable
    private fun BottomButtons() {
        // Horizontal scroll lets the buttons run past the screen edge on narrow widths instead of
        // being clipped; the centred arrangement only applies when they all fit.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 3.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // The show-location button needs a selected item, a location on it and an attached
            // activity; if any of these is null, only this button is left out and the others still
            // render.
            viewModel.selectedItem.value?.let { item ->
                item.location?.let { location ->
                    activity?.let { act ->
                        // the button is only offered when the app config allows it and the map activity has an available location source
                        val showButton = RouteBuilder.isFeatureEnabled(act.application) &&
                                (act as TileMapActivity).locationSource?.isAvailable() == true
                        if (showButton) {
                            BottomSheetCommons.painterButton(painterResource(DrawableRes.ic_show_location), stringResource(StringRes.show_location), false) {
                                // The item's name is passed as the label for the point.
                                showLocationOnMap(location.toGeoPoint(), item.getName())
                            }
                        }
                    }
                }
            }

            // Opens the item action dialog for the current selection; a tap while nothing is
            // selected does nothing.
            BottomSheetCommons.vectorButton(Icons.Default.Share, stringResource(AppStrings.bt_item_details)) {
                viewModel.selectedItem.value?.let { item ->
                    val fragment = ItemActionFragment().apply {
                        arguments = Bundle().apply {
                            // The dialog reads its target from these two argument keys, and the
                            // single ID is wrapped in a one-element array.
                            putInt("dbItemType", 10)
                            putLongArray("dbItemIDs", longArrayOf(item.id))
                        }
                    }
                    DialogHelper.showDialogSafely(activity, fragment)
                }
            }

            // A null value counts as off, so the toggle shows the off state until the view model
            // sets it.
            val checked = viewModel.checked.value == true

            // The label, the icon and the selected flag all come from the same checked value, so
            // they stay consistent when the view model changes it and the row recomposes.
            val label = stringResource(if (checked) StringRes.toggle_on else StringRes.toggle_off)
            BottomSheetCommons.painterButton(
                painterResource(
                    if (checked) DrawableRes.ic_toggle_on
                    else DrawableRes.ic_toggle_off
                ),
                label, checked
            ) {
                // Only the view model flips the state; the button picks up the new value on the
                // next composition.
                viewModel.toggleVisibility()
            }

            BottomSheetCommons.vectorButton(Icons.Default.Close, stringResource(AppStrings.cl_fav_layer)) {
                val activity = this@JPCBottomSheetVectorFeatureMainFragment.activity as TileMapActivity
                // Removes the whole features overlay rather than just the selection, then closes
                // the sheet; with no overlay manager, only the sheet closes.
                activity.getOverlayManager()?.removeOverlay(MapOverlayManager.OVERLAY_TYPES.FEATURES_OVERLAY)
                dismissSheet()
            }
            BottomSheetCommons.vectorButton(Icons.Default.Close, stringResource(AppStrings.bt_close)) {
                dismissSheet()
            }
        }
    }

    @Composable
    internal fun MainContent() {
        // The bottom safe-drawing inset becomes padding, so the buttons stay clear of the
        // navigation bar or gesture area.
        val windowInsets = WindowInsets.safeDrawing.asPaddingValues()
        val bottomPadding = windowInsets.calculateBottomPadding()
        // The colour resource is read through requireContext, so this composable must only run
        // while the fragment is attached.
        val colorInt = ContextCompat.getColor(requireContext(), ColorRes.sheet_background)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(colorInt))
                .padding(bottom = bottomPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                Icon(painterResource(id = DrawableRes.ic_drag_handle), "", tint = MaterialTheme.colorScheme.onSurface)
            }

            // The layout follows a resource qualifier, not the measured width, so the choice
            // changes with the configuration.
            if (resources.getBoolean(ResourceFlags.is_landscape)) {
                MainContentLandscape()
            } else {
                MainContentPortrait()
            }
            // The button row sits below whichever body was chosen.
            BottomButtons()

            // When result holds a pair, its two parts go to showSelectedObject; the callback
            // resets result to null, and the next recomposition drops the display.
            viewModel.result.value?.apply {
                showSelectedObject(first, second) {
                    viewModel.result.value = null
                }
            }
        }
    }

    @Composable
    private fun MainContentLandscape() {
        // In landscape, all text sits in one column of two rows: the icon, title and subtitle
        // first, then the name, type, distance and info icon.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {

                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painterResource(id = AppDrawables.ic_target), stringResource(CommonStrings.accessibility_feature_types),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                    BottomSheetCommons.title(viewModel.title.value)
                    val subtitle = viewModel.subtitle.value
                    // The subtitle is only shown when it has non-whitespace text; for example, a
                    // value of "  " shows nothing.
                    if (subtitle != null && subtitle.isNotBlank())
                        BottomSheetCommons.textNormal(subtitle)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    viewModel.selectedItem.value?.let { item ->
                        BottomSheetCommons.textSmall(item.getName())
                    }
                    // The type label needs both an attached context and loaded feature info; if
                    // either is missing, it is left out.
                    context?.let { ctx ->
                        viewModel.featureInfo.value?.let { fi ->
                            BottomSheetCommons.textSmall(GdObjectType.getLabel(ctx, fi.type))
                        }
                    }
                    // The distance appears under the my_location label only while the view model
                    // holds a value.
                    viewModel.distance.value?.apply {
                        BottomSheetCommons.labelAndValue(
                            stringResource(AppStrings.my_location),
                            this
                        )
                    }
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = stringResource(AppStrings.details),
                        modifier = Modifier.clickable {
                            // Tapping the info icon asks the view model to load the selected
                            // feature; requireContext is evaluated at tap time, not during
                            // composition.
                            viewModel.loadSelectedFeature(requireContext())
                        },
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
        }
    }

    @Composable
    private fun MainContentPortrait() {
        // In portrait, the icons form a narrow left column and the text column fills the remaining
        // width.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.padding(start = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    painterResource(id = AppDrawables.ic_target),
                    stringResource(CommonStrings.accessibility_feature_types),
                    tint = MaterialTheme.colorScheme.onSurface
                )
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = stringResource(AppStrings.details),
                    modifier = Modifier.clickable {
                        // Same handler as the landscape info icon, so both orientations trigger
                        // the same load.
                        viewModel.loadSelectedFeature(requireContext())
                    },
                    tint = MaterialTheme.colorScheme.secondary,
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

                // Title, subtitle, name, type and distance are stacked vertically here, with the
                // same null and blank rules as in landscape.
                BottomSheetCommons.title(viewModel.title.value)
                val subtitle = viewModel.subtitle.value
                if (subtitle != null && subtitle.isNotBlank())
                    BottomSheetCommons.textNormal(subtitle)

                viewModel.selectedItem.value?.let { item ->
                    BottomSheetCommons.textSmall(item.getName())
                }

                context?.let { ctx ->
                    viewModel.featureInfo.value?.let { fi ->
                        BottomSheetCommons.textSmall(GdObjectType.getLabel(ctx, fi.type))
                    }
                }

                viewModel.distance.value?.apply {
                    BottomSheetCommons.labelAndValue(
                        stringResource(AppStrings.my_location),
                        this
                    )
                }
            }
        }
    }

    /**
     * Clears the selection on the drawn features overlay (layer 27) and redraws the map.
     */
    override fun clearOverlay() {
        (activity as? TileMapActivity)?.apply {
            (getOverlayManager()?.getOverlay(MapOverlayManager.OVERLAY_TYPES.FEATURES_OVERLAY) as GDFeaturesOverlay).apply {
                // Only the selection on the overlay is cleared; the overlay stays on the map.
                clearSelection()
            }
            // Invalidating after the change makes the map redraw without the highlight.
            mapView.invalidate()
        }
    }

    /**
     * The view model is filled first, then the feature is selected on the overlay by its id, and
     * finally the sheet is updated, so the sheet opens with the data already in place.
     */
    fun showFeatureInfo(ctx: Context, featureInfo: DrawnFeatureInfo) {
        viewModel.showFeatureInfo(ctx, featureInfo)

        (activity as? TileMapActivity)?.apply {
            (getOverlayManager()?.getOverlay(MapOverlayManager.OVERLAY_TYPES.FEATURES_OVERLAY) as GDFeaturesOverlay).apply {
                selectById(featureInfo.id)
                // Redraws the map so the new selection appears right away.
                mapView.invalidate()
                // Inside apply, this is the overlay, so the view model gets the same overlay
                // instance that now holds the selection.
                viewModel.setOverlay(this)
            }
        }

        updateSheet() // shows the sheet (collapsed); close() would remove it again
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val args = arguments
        // The feature is only shown when the key exists and the parcel is non-null; otherwise the
        // sheet keeps whatever the activity-scoped view model already holds.
        if (args != null && args.containsKey("dfi")) {
            (args.getParcelable("dfi") as DrawnFeatureInfo?)?.apply {
                // This runs before the ComposeView is built, so the view model already has the
                // feature when the first composition happens.
                showFeatureInfo(requireContext(), this)
            }
        }

        return ComposeView(requireContext()).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, which ties
            // it to the fragment's view rather than to the fragment itself.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                // The theme receives the context, and the function returned by ContentLambda for
                // this fragment is invoked inside it.
                mapAppThemeDayNight(requireContext(),
                    content = { ContentLambda(this@JPCBottomSheetVectorFeatureMainFragment)() }
                )
            }
        }
    }

}
