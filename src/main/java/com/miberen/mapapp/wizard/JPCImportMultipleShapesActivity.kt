/*
 * Runs a wizard step that loads shapes from the URI in the launching intent and lets the user look
 * at them before importing. onCreate passes the intent data to ShapeImportViewModel2, then builds
 * a list-detail scaffold. The list pane shows the loaded shapes, and the detail pane shows a
 * JpcMapView with the selected shape's name and info. Tapping a shape goes through importShape,
 * which selects it in the view model and then moves the navigator to the detail pane. The view
 * model's busy flag is shared: the OK buttons set it, the dialog dismiss clears it, a successful
 * openShapeList clears it, and handleBackPress clears it before it navigates back.
 */
package com.miberen.mapapp.wizard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.miberen.mapapp.EmptyTileMapViewCallback
import com.miberen.mapapp.TiledMapView
import com.miberen.mapapp.shapes.JPCShapeListActivity
import app.jpc.ui.JpcMapView
import app.jpc.ui.MapConfig
import ui.inlineLabelAndValue
import com.miberen.mapapp.R.string as ResourceIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.miberen.mapapp.R.string as StringRes
import app.theme.MapAppTheme as mapAppTheme
import androidx.compose.foundation.clickable
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import app.wizard.ShapeImportViewModel2

/**
 * The opt-in covers the experimental TopAppBar and the adaptive three-pane navigator types used by
 * the members below.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3AdaptiveApi::class)
class JPCImportMultipleShapesActivity : ComponentActivity() {

    /**
     * The view model is scoped to this activity and shared by every composable here and by the
     * panes that reach it through viewModelOf, so loaded shapes, selection and busy state live in
     * one place.
     */
    internal val viewModel: ShapeImportViewModel2 by viewModels()

    /**
     * Lists every loaded shape with a map preview built by mapViewFactory, and puts an OK button
     * under the list.
     */
    @Composable
    internal fun ShapesImportList(
        innerPadding: PaddingValues,
        mapViewFactory: (Context) -> TiledMapView
    ) {
        Column(
            modifier = Modifier.padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Weight 1f gives the list all the height the button row leaves free, so the button
            // stays visible however many shapes load.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // The builder adds one list item per loaded shape, in list order, and a shape with
                // a null name gets an empty headline.
                for (sti in viewModel.loadedShapes) {
                    item {
                        ListItem(
                            colors = ListItemDefaults.colors(
                                headlineColor = getListItemFGColor(sti),
                                containerColor = getListItemBGColor(sti)
                            ),
                            headlineContent = {
                                Text(sti.name ?: "")
                            },
                            supportingContent = {
                                AndroidView(
                                    modifier = Modifier.fillMaxWidth(),
                                    factory = { mapViewFactory(it) as android.view.View }
                                )
                            })
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The button is disabled until the view model reports loaded shapes.
                Button(
                    enabled = viewModel.hasLoadedShapes.value,
                    onClick = {
                        // more than one shape: show the import dialog first
                        if (viewModel.loadedShapes.size > 1) {
                            // With two or more shapes this click only raises busy and does not
                            // import; a single shape is imported at once.
                            viewModel.busy.value = true
                        } else {
                            openShapeList()
                        }
                    }) {
                    Text(stringResource(android.R.string.ok))
                }
            }

        }
    }


    /**
     * Shows the title and a back arrow, and the arrow uses the same back handling as
     * handleBackPress.
     */
    @Composable
    internal fun TopBar(
        coRoutineScope: CoroutineScope, navigator: ThreePaneScaffoldNavigator<Any>
    ) {
        val titleText = stringResource(ResourceIds.title)
        TopAppBar(title = {
            Text(titleText)
        }, navigationIcon = {
            IconButton(onClick = {
                handleBackPress(coRoutineScope, navigator)
            }) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null
                )
            }
        })
    }

    /**
     * The shape argument is not read, so every row gets the theme's onSurface colour.
     */
    @Composable
    internal fun getListItemFGColor(sti: ShapeToImport): Color {
        return MaterialTheme.colorScheme.onSurface
    }

    /**
     * The shape argument is not read, so every row gets the theme's surface background.
     */
    @Composable
    internal fun getListItemBGColor(sti: ShapeToImport): Color {
        return MaterialTheme.colorScheme.surface
    }

    /**
     * Fills the detail pane with a map of the current layer above a card showing the selected
     * shape's name and info.
     */
    @Composable
    internal fun MapDetailsView(
        innerPadding: PaddingValues, mapConfig: MapConfig
    ) {
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The map column takes all the height the card does not use.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The empty lambda and shapeItemListener are passed in that order, and the
                // listener draws the view model's layer once the map view reports it is ready.
                JpcMapView(
                    Modifier
                        .fillMaxSize()
                        .padding(6.dp), mapConfig, {}, shapeItemListener
                )
            }

            Card {
                Column(modifier = Modifier.padding(16.dp)) {
                    // The name row appears only while a shape is selected, so the card can be
                    // empty before the first tap.
                    val shape = viewModel.selectedShape.value
                    if (shape != null) {
                        inlineLabelAndValue(stringResource(StringRes.shapeName), shape.name)
                    }
                    // Info is checked on its own, so a selected shape whose info is still null
                    // shows only its name.
                    val info = viewModel.selectedShapeInfo.value
                    if (info != null) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End
                        ) {
                            // The activity is passed as the Context that toDisplayString needs to
                            // build its text.
                            Text(
                                text = info.toDisplayString(this@JPCImportMultipleShapesActivity),
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            }
        }
    }


    /**
     * This listener is created when the activity is constructed, so it already exists by the time
     * MapDetailsView composes and hands it to the map.
     */
    private val shapeItemListener = object : EmptyTileMapViewCallback() {
        override fun onMapViewReady(view: TiledMapView) {
            // The activity and the ready map view go to the view model, which decides what layer
            // to show.
            viewModel.showLayerOnMap(this@JPCImportMultipleShapesActivity, view)
        }
    }

    // the members the list and detail panes call
    internal fun viewModelOf() = viewModel

    /** The shapes found, a tap opens one; OK imports them. */
    @Composable
    internal fun renderShapesImportListFrom(innerPadding: PaddingValues, onShapeClick: (ShapeToImport) -> Unit) {
        // The list pane variant: rows show name and description instead of a map preview, and each
        // row reports its tap through onShapeClick.
        Column(modifier = Modifier.padding(innerPadding)) {
            LazyColumn(modifier = Modifier.weight(1f)) {
                for (sti in viewModel.loadedShapes) {
                    item {
                        ListItem(
                            modifier = Modifier.clickable { onShapeClick(sti) },
                            headlineContent = { Text(sti.name) },
                            supportingContent = { Text(sti.desc) })
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
                // Unlike ShapesImportList, this button calls openShapeList for any number of
                // shapes. It only raises busy first when there are two or more.
                Button(enabled = viewModel.hasLoadedShapes.value, onClick = {
                    if (viewModel.loadedShapes.size > 1) viewModel.busy.value = true
                    openShapeList()
                }) {
                    Text(stringResource(android.R.string.ok))
                }
            }
        }
    }

    /** Shows [shape] in the detail pane. */
    internal suspend fun importShape(shape: ShapeToImport, navigator: ThreePaneScaffoldNavigator<ShapeToImport>) {
        // Selection comes before navigation so that the detail pane reads the new selectedShape
        // when it opens.
        viewModel.selectShape(this, shape)
        navigator.navigateTo(ListDetailPaneScaffoldRole.Detail, shape)
    }

    @Composable
    internal fun renderMapDetailsViewFrom(innerPadding: PaddingValues, mapConfig: MapConfig) = MapDetailsView(innerPadding, mapConfig)

    /**
     * Imports the selected shapes and leaves this step only when the view model reports success.
     * On failure it does nothing, and busy keeps its current value.
     */
    internal fun openShapeList() {
        if (viewModel.importSelectedShapes(this@JPCImportMultipleShapesActivity)) {
            // Busy is cleared before leaving, so no progress state is left raised.
            viewModel.busy.value = false
            startActivity(
                Intent(
                    this@JPCImportMultipleShapesActivity,
                    JPCShapeListActivity::class.java
                )
            )
            // Finishing removes the wizard from the back stack, so Back from the shape list does
            // not come back here.
            finish()
        }
    }

    /**
     * A modal spinner that the user can dismiss, and dismissing it only clears busy.
     */
    @Composable
    internal fun ImportDialog() {
        val focusRequester = remember { FocusRequester() }

        Dialog(onDismissRequest = {
            viewModel.busy.value = false
        }) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(8.dp)
                    .size(25.dp)
                    .focusRequester(focusRequester)
                    .focusable(true), strokeWidth = 2.dp
            )
        }
        // This runs once when the dialog enters composition and tries to move focus onto the
        // spinner. An IllegalArgumentException from requestFocus is swallowed, so the dialog still
        // shows when focus cannot be moved.
        LaunchedEffect(Unit) {
            try {
                focusRequester.requestFocus()
            } catch (iae: IllegalArgumentException) {
                // ignore
            }
        }
    }

    /**
     * Back is handled in priority order: first a raised busy flag, then scaffold history, then
     * closing the activity.
     */
    internal fun handleBackPress(
        coRoutineScope: CoroutineScope, navigator: ThreePaneScaffoldNavigator<Any>
    ) {
        // Clearing busy takes up the whole press, so the user needs a second press to go back a
        // pane.
        if (viewModel.busy.value) {
            viewModel.busy.value = false
        } else {
            if (navigator.canNavigateBack()) {
                // navigateBack suspends, so it runs in the composition's scope instead of blocking
                // the click handler.
                coRoutineScope.launch {
                    navigator.navigateBack()
                }
            } else {
                finish()
            }
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate so the window is set up before the
        // activity restores or creates its content.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Loading starts only when the intent carries a data URI; without one the view model is
        // given nothing to load here.
        intent.data?.let {
            viewModel.importFromUri(this, it)
        }

        setContent {
            // The navigator's type parameter is Any, so the same navigator can be handed to TopBar
            // and handleBackPress.
            val navigator = rememberListDetailPaneScaffoldNavigator<Any>(isDestinationHistoryAware = false)
            val coroutineScope = rememberCoroutineScope()

            BackHandler(enabled = false) {
                if (viewModel.busy.value) {
                    viewModel.busy.value = false
                } else if (navigator.canNavigateBack()) {
                    coroutineScope.launch {
                        navigator.navigateBack()
                    }
                } else {
                    finish()
                }
            }
            // The surface content gets this activity, the coroutine scope and the navigator, so it
            // can reach the pane members and back handling above.
            mapAppTheme(content = { SurfaceContent(this@JPCImportMultipleShapesActivity, coroutineScope, navigator)() })
        }

    }

}
