/*
 * Renders the list pane of an adaptive list-detail scaffold for importing shapes. When the
 * activity's view model holds shapes, it shows a clickable list. Otherwise it shows, centred, a
 * spinner, an error message or an empty-state card. The class is itself a composable function of
 * the pane scope, so the scaffold can invoke it directly. It reads shapes, isLoading and
 * errorMessage from the view model on each recomposition. A click hands the chosen shape and the
 * navigator to the activity's importShape inside a coroutine.
 */
package com.miberen.mapapp.wizard

import com.miberen.mapapp.R.string as StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ThreePaneScaffoldPaneScope
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the activity, padding, coroutine scope and navigator from construction, so each invocation
 * needs only the pane scope.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
internal class ListDetailPaneContent(
    private val activity: JPCImportMultipleShapesActivity,
    private val values: PaddingValues,
    private val scope: CoroutineScope,
    private val navigator: ThreePaneScaffoldNavigator<ShapeToImport>
) : @Composable (ThreePaneScaffoldPaneScope) -> Unit {

    @Composable
    override fun invoke(paneScope: ThreePaneScaffoldPaneScope) {
        // AnimatedPane lets the scaffold animate this content as the pane is shown or hidden.
        paneScope.AnimatedPane {
            // Shapes take priority: a non-empty list is rendered even if isLoading is true or
            // errorMessage is set.
            if (activity.viewModelOf().shapes.isNotEmpty()) {
                activity.renderShapesImportListFrom(
                    values,
                    onShapeClick = { clickedShapeToImport: ShapeToImport ->
                        scope.launch {
                            // Runs in a coroutine launched from the supplied scope rather than in
                            // the click callback itself, so the callback returns at once.
                            activity.importShape(clickedShapeToImport, navigator)
                        }
                    }
                )
            } else {
                Column(
                    modifier = androidx.compose.ui.Modifier.fillMaxSize().padding(values),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
                    horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                ) {
                    // Loading outranks an error. With no shapes and isLoading true, only the
                    // spinner appears, whatever errorMessage holds.
                    if (activity.viewModelOf().isLoading.value) {
                        CircularProgressIndicator()
                    } else {
                        // A non-null message is shown in the theme's error colour. A null one
                        // falls through to the run block below.
                        activity.viewModelOf().errorMessage.value?.let {
                            Column(
                                modifier = androidx.compose.ui.Modifier.fillMaxSize().padding(32.dp),
                                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
                                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                            ) {
                                Text(it, color = MaterialTheme.colorScheme.error)
                            }
                        } ?: run {
                            // Reached only when there are no shapes, nothing is loading and no
                            // error is set. It shows a rounded card with the no-shapes text.
                            Column(
                                modifier = androidx.compose.ui.Modifier
                                    .background(
                                        color = MaterialTheme.colorScheme.surfaceVariant,
                                        shape = RoundedCornerShape(9.dp)
                                    )
                                    .padding(9.dp)
                            ) {
                                Text(
                                    text = stringResource(StringRes.noShapesFound),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
