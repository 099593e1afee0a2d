/*
 * Renders the detail pane of the shape import scaffold. It shows nothing until the navigator's
 * current destination carries a content key. After that, it renders the map details from the view
 * model's mapConfig, or a centred spinner while mapConfig is still null. Like the list pane, the
 * class is a composable function of the pane scope and rereads navigator and view model state on
 * each recomposition.
 */
package com.miberen.mapapp.wizard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ThreePaneScaffoldPaneScope
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.runtime.Composable

@OptIn(ExperimentalMaterial3AdaptiveApi::class)
internal class ProgressListDetailPaneContent(
    private val navigator: ThreePaneScaffoldNavigator<ShapeToImport>,
    private val activity: JPCImportMultipleShapesActivity,
    private val values: PaddingValues,
) : @Composable (ThreePaneScaffoldPaneScope) -> Unit {

    @Composable
    override fun invoke(paneScope: ThreePaneScaffoldPaneScope) {
        paneScope.AnimatedPane {
            // A null destination or null content key means no shape is selected, so the pane stays
            // blank instead of showing a spinner.
            if (navigator.currentDestination?.contentKey != null) {
                // Read once into a local, so the null check and the rendering use the same value.
                val mapConfig = activity.viewModelOf().mapConfig.value
                mapConfig?.let {
                    activity.renderMapDetailsViewFrom(values, it)
                } ?: run {
                    // shown while the details of the selected shape are not yet available
                    Column(
                        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
                        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
        }
    }
}
