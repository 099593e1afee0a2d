/*
 * Shows the stored shapes in an adaptive list and detail layout built with Compose, and hosts the
 * dialogs that act on them. All state lives in ShapeListViewModel. The composables read its
 * observable values while composing, such as the selected and current shape, multi select mode,
 * the shape list, loaded features and dialog flags, and click handlers call back into its methods.
 * The sort order is restored in onCreate and the list is reloaded on every onResume. Back presses
 * step out of detail, selection and multi select before the activity finishes, and a result
 * launcher forwards a returned URI to the import activity.
 */
package com.miberen.mapapp.shapes

import com.miberen.mapapp.wizard.JPCImportMultipleShapesActivity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.material3.adaptive.navigation.rememberListDetailPaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelLazy
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.DrawableRes
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.TimedLocationItem
import com.miberen.mapapp.layers.GDFeaturesOverlay
import app.dialogs.ItemActionFragment
import app.geo.features.FeatureCollection
import app.jpc.ui.JpcMapView
import app.jpc.ui.MapConfig
import jpc.isOnlyOnePaneVisible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.miberen.mapapp.R.bool as ResourceFlags
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.jpc.ViewModelCreationExtrasProvider as ViewModelExtrasProvider
import com.miberen.mapapp.ScreenTileMapView2
import R.ShapeListViewModel
import app.theme.MapAppThemeDayNight as mapAppThemeDayNight
import app.util.DialogHelper
import app.util.Measure

/**
 * Compose based list and detail view of the stored shapes.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
class JPCShapeListActivity : FragmentActivity() {

    /**
     * Created on first access through ViewModelLazy from the activity's store, factory and
     * creation extras providers, so every composable below shares one instance for the activity's
     * lifetime.
     */
    internal val viewModel: ShapeListViewModel by ViewModelLazy(
        ShapeListViewModel::class,
        ViewModelStoreProvider(this),
        ViewModelFactoryProvider(this),
        ViewModelExtrasProvider(null, this)
    )
    /**
     * Registration happens in a property initializer because the Activity Result API requires it
     * before the activity is started. Every result is routed to handleActivityResult.
     */
    internal val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleActivityResult(result)
    }
    internal val measure = Measure()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContent, so the window draws behind the system bars
        // from the first frame.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Restored before any composition, so the stored order is already in place when onResume
        // calls reloadShapes.
        viewModel.restoreSortOrder(this)

        setContent {
            // With destination history awareness off, the navigator does not replay earlier
            // destinations on back, and canNavigateBack depends only on the current pane state.
            val navigator = rememberListDetailPaneScaffoldNavigator<Any>(isDestinationHistoryAware = false)
            val coroutineScope = rememberCoroutineScope()

            // The enabled flag is re-read on each recomposition from observable state. When none
            // of the three conditions holds, the handler is disabled and the system back behaviour
            // applies.
            BackHandler(enabled = navigator.canNavigateBack() || viewModel.selectedShape.value != null || viewModel.multiSelectMode.value, onBack = {
                handleBackPress(coroutineScope, navigator)
            })

            // ScaffoldContent returns a composable lambda, which is invoked here inside the
            // day/night theme.
            mapAppThemeDayNight(this@JPCShapeListActivity, content = { ScaffoldContent(this@JPCShapeListActivity, coroutineScope, navigator)() })
        }

    }

    override fun onResume() {
        super.onResume()

        // Reloading on each resume makes changes made while this activity was paused show up, for
        // example after the import activity started from handleActivityResult returns.
        viewModel.reloadShapes()
    }

    // back steps: detail pane, selected shape, multi select mode, then leave the activity
    internal fun handleBackPress(coroutineScope: CoroutineScope, navigator: ThreePaneScaffoldNavigator<*>) {
        // The order of the branches sets how far one press undoes. Take a single-pane screen with
        // the detail shown, a shape selected and multi select on: the first press leaves the
        // detail pane, the second clears the selection, the third leaves multi select and the
        // fourth finishes.
        when {
            navigator.canNavigateBack() -> {
                // Navigating back is a suspend call, so it runs in the composition's coroutine
                // scope with NavigateBackEffect as the block, and it completes after this method
                // returns.
                coroutineScope.launch(block = NavigateBackEffect(navigator, this))
            }
            viewModel.selectedShape.value != null -> viewModel.selectShape(null)
            viewModel.multiSelectMode.value -> viewModel.exitMultiSelect()
            else -> finish()
        }
    }

    @Composable
    internal fun getListItemBGColor(item: TimedLocationItem): Color {
        // A row is highlighted when it equals the current shape, or when multi select is on and
        // the row is among the selected shapes. Any other row uses the plain surface colour.
        val value = viewModel.currentShape.value
        return if (value != null && value == item) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            if (viewModel.multiSelectMode.value && viewModel.selectedShapes.contains(item)) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            }
        }
    }

    @Composable
    internal fun getListItemFGColor(item: TimedLocationItem): Color {
        // Only multi select changes the text colour. A row that is highlighted only as the current
        // shape keeps onSurface text on its primaryContainer background.
        if (viewModel.multiSelectMode.value && viewModel.selectedShapes.contains(item)) {
            return MaterialTheme.colorScheme.onPrimaryContainer
        }

        return MaterialTheme.colorScheme.onSurface
    }

    @Suppress("FunctionName")
    @Composable
    internal fun ShapeList(values: PaddingValues, onItemClick: (TimedLocationItem) -> Unit, onItemAction: (TimedLocationItem) -> Unit) {
        // When a shape is selected, a header row shows its name. The header's back icon clears the
        // selection, the same step a back press takes.
        val currentRouteName = viewModel.selectedShape.value
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(values)
                .background(color = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            if (currentRouteName != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                ) {
                    Icon(painter = painterResource(id = DrawableRes.ic_arrow_back), contentDescription = stringResource(id = ResourceIds2.cd_back1), tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.clickable {
                        viewModel.selectShape(null)
                    })
                    Icon(painter = painterResource(id = DrawableRes.ic_account_edit_outline), contentDescription = stringResource(id = ResourceIds2.edit_route_plan_name))
                    Spacer(modifier = Modifier.width(16.dp))
                    Text(text = currentRouteName.getName())
                }

            }

            // An empty list falls through to NoItemsOrLoading, which shows a spinner while loading
            // and a "no items" note otherwise. The list adds 16dp of top padding only when the
            // header above it is shown.
            if (viewModel.shapeList.isEmpty().not()) {
                // The item key is null, so row state follows the row's position rather than the
                // shape's identity. The third items argument supplies the content type.
                LazyColumn(modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (currentRouteName != null) 16.dp else 0.dp), content = {
                    val list = viewModel.shapeList
                    items(list.size, null, IndexedItemMapper(NullLambda, list)) { ShapeListItemContent(list, this@JPCShapeListActivity, onItemAction, onItemClick)(this, it) }
                })

            } else {
                NoItemsOrLoading()
            }
        }
    }

    @Suppress("FunctionName")
    @Composable
    private fun NoItemsOrLoading() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // isLoading decides between the spinner and the note. This placeholder only appears
            // when shapeList is empty.
            if (viewModel.isLoading.value) {
                CircularProgressIndicator()
            } else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .background(color = MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(9.dp))
                        .padding(9.dp)
                ) {
                    Text(
                        text = stringResource(id = StringRes.no_items),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }

    @Suppress("FunctionName")
    @Composable
    private fun ShapePreviewMapView(features: FeatureCollection, mapConfig: MapConfig?) {

        // The preview is drawn only once a map config is available. While mapConfig is null, this
        // composable emits nothing.
        if (mapConfig != null) {
            // The update callback puts the features on the overlay every time. It moves the camera
            // only when the map view reports it is running, centring it on the middle of the
            // features' bounding box at the zoom level that fits that box, then refreshes.
            JpcMapView(Modifier.fillMaxSize(), mapConfig, { mapView: ScreenTileMapView2 ->
                getFeaturesOverlay(mapView).setFeatures(features)
                if (mapView.isRunning) {
                    val bbox = features.bounds
                    val z = mapView.getZoomLevelForBox(bbox)
                    val center = bbox.getCenter()
                    mapView.setMapCenter(center)
                    mapView.setZoomLevel(z)
                    mapView.refresh()
                }
            }, MapViewInitCallback())
        }

    }

    @Suppress("FunctionName")
    @Composable
    private fun NumericDetailsColumn(item: TimedLocationItem, features: FeatureCollection) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(6.dp),
                content = { NumericDetailsContent(item, this@JPCShapeListActivity)(this) }
            )

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(6.dp)
            ) {

                Row(modifier = Modifier.padding(9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The checked state comes from currentShape, not from item, and is true only
                    // when that shape is non-null and isReadOnly returns true. Toggling passes
                    // item to toggleShapeVisibility.
                    Switch(checked = viewModel.currentShape.value?.isReadOnly() == true, onCheckedChange = { viewModel.toggleShapeVisibility(item) })
                    Text(stringResource(id = StringRes.map_visibility), modifier = Modifier.padding(start = 16.dp))
                    Spacer(modifier = Modifier.weight(1f))

                    // Tapping the info icon only sets showInfoDialog. PinnedInfoDialog resets the
                    // same flag.
                    Icon(imageVector = Icons.Default.Info, contentDescription = stringResource(id = ResourceIds2.info), tint = MaterialTheme.colorScheme.secondary, modifier = Modifier.clickable { viewModel.showInfoDialog.value = true })
                }

            }

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(6.dp),
                content = { ShapeInfoContent(features, this@JPCShapeListActivity)(this) }
            )

        }
    }

    private fun getFeaturesOverlay(mapView: TiledMapView): GDFeaturesOverlay {
        // Only the first overlay is checked. If it is missing or is another overlay type, a new
        // GDFeaturesOverlay is created and moved to the top layer.
        val overlay = mapView.mapOverlays.firstOrNull()

        if (overlay != null && overlay is GDFeaturesOverlay) {
            return overlay
        }

        return GDFeaturesOverlay(this).apply {
            mapView.moveLayerToTop(this)
        }
    }

    @Suppress("FunctionName")
    @Composable
    internal fun ShapeDetails(values: PaddingValues, item: TimedLocationItem, navigator: ThreePaneScaffoldNavigator<Any>) {
        val features = viewModel.currentFeatures.value
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(values),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The two-column layout is used only on a tablet showing a single pane. Otherwise,
            // including on a tablet showing both panes, the map and details are stacked.
            val isOnlyOnePane = isOnlyOnePaneVisible(navigator)
            // currentFeatures stays null until the shape's features are loaded, and a centred
            // spinner holds the space until then.
            if (features == null) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                }
            } else {
                val isTablet = resources.getBoolean(ResourceFlags.is_tablet)
                if (isTablet && isOnlyOnePane) {
                    ShapeDetails2Cols(item, features)
                } else {
                    // weight with fill set to false lets the stacked content take up to the
                    // remaining height without being stretched to fill it.
                    ShapeDetails2Rows(Modifier
                        .fillMaxWidth()
                        .weight(1.0f, false), item, features)
                }
            }
        }
    }

    @Composable
    @Suppress("FunctionName")
    private fun ShapeDetails2Cols(item: TimedLocationItem, features: FeatureCollection) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1.0f)
                    .padding(6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The map column does not scroll, so the preview gets the full height of the left
                // half.
                ShapePreviewMapView(features, viewModel.currentMapConfig.value)
            }
            // Only the right column scrolls, so long details scroll while the map beside them
            // stays fixed.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .fillMaxHeight()
                    .weight(1.0f)
                    .padding(6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                NumericDetailsColumn(item, features)
            }
        }
    }

    @Composable
    @Suppress("FunctionName")
    private fun ShapeDetails2Rows(modifier: Modifier, item: TimedLocationItem, features: FeatureCollection) {

        Column(
            modifier = modifier.verticalScroll(rememberScrollState(), true),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Inside a vertical scroll the height is unbounded, so the map needs this fixed height
            // from a dimension resource rather than a fill modifier.
            val dimension = dimensionResource(id = DimenRes.map_preview_height)

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(dimension)
                    .padding(6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ShapePreviewMapView(features, viewModel.currentMapConfig.value)
            }
            NumericDetailsColumn(item, features)
        }


    }

    @Suppress("FunctionName")
    @Composable
    internal fun PinnedInfoDialog() {
        // Dismissing and pressing OK both clear showInfoDialog, so either way closes the dialog.
        AlertDialog(onDismissRequest = { viewModel.showInfoDialog.value = false },
            confirmButton = {
                Button(onClick = {
                    viewModel.showInfoDialog.value = false
                }, content = {
                    Text(text = stringResource(id = android.R.string.ok))
                })
            },
            text = { Text(text = stringResource(id = StringRes.pinned_info)) },
        )
    }

    @Suppress("FunctionName")
    @Composable
    internal fun EditNameDialog() {
        // The edited shape is read during composition and handed to EditNameCard. Dismissing sets
        // editedShape to null.
        val value = viewModel.editedShape.value
        // remember keeps one FocusRequester across recompositions, so the effect and the card
        // refer to the same requester.
        val focusRequester = remember { FocusRequester() }
        val onEditedShapeNull: () -> Unit = { viewModel.editedShape.value = null }

        Dialog(onDismissRequest = onEditedShapeNull, content = { EditNameCard(focusRequester, this, value)() })

        // The Unit key makes the effect run once, after the dialog first enters composition, when
        // the focus target is attached and can accept the request.
        LaunchedEffect(Unit) { FocusRequestEffect(focusRequester)(this) }
    }

    @Suppress("FunctionName")
    @Composable
    internal fun DeleteConfirmDialog() {
        // There is no dismiss button. Tapping outside or pressing back clears statusMessage, and
        // the body shows an empty string while that message is null.
        AlertDialog(
            onDismissRequest = {
                viewModel.statusMessage.value = null },
            title = { Text(text = stringResource(id = StringRes.delete)) },
            text = { Text(text = viewModel.statusMessage.value ?: "") },
            confirmButton = {
                Button(onClick = {
                    viewModel.resetSelection()
                }) {
                    Text(text = stringResource(id = StringRes.yes))
                }
            })
    }

    @Suppress("FunctionName")
    @Composable
    internal fun SortOrderDialog() {
        // Dismissing clears showSortOrderDialog. The card content comes from SortOrderContent.
        Dialog(onDismissRequest = { viewModel.showSortOrderDialog.value = false }) {
            Card(
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                content = { SortOrderContent(this@JPCShapeListActivity)(this) }
            )
        }
    }

    internal fun showActionFromSelectionFor(act: FragmentActivity, selectedIDs: LongArray) {
        // An empty ID array returns early, so no action dialog opens with nothing to act on.
        if (selectedIDs.isEmpty()) {
            return
        }
        val fragment = ItemActionFragment()
        val bundle = Bundle()
        // The bundle passes the item type, the selected IDs and the explicit style flag to
        // ItemActionFragment as its arguments.
        bundle.putInt("dbItemType", 10)
        bundle.putLongArray("dbItemIDs", selectedIDs)
        bundle.putBoolean("explicit_set_style", true)
        fragment.arguments = bundle

        // The fragment is shown through DialogHelper with the given activity, not necessarily this
        // one.
        DialogHelper.showDialogSafely(act, fragment)
    }

    private fun handleActivityResult(result: ActivityResult) {
        // Only RESULT_OK is handled, and any other result code is ignored.
        when (result.resultCode) {
            RESULT_OK -> {
                val intent = Intent(this, JPCImportMultipleShapesActivity::class.java)
                // The URI from the returned intent is forwarded to the import activity. If the
                // result carries no intent, the import activity starts with null data.
                intent.data = result.data?.data
                startActivity(intent)
            }

            else -> {}
        }
    }
}
