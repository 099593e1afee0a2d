/*
 * Renders the scaffold body as an adaptive list-detail layout, handing the outer scaffold's inner
 * padding, the activity and the coroutine scope to both pane contents.
 */
package com.miberen.mapapp.wizard

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffold
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope

/** Scaffold body that lays out the list pane and the detail pane side by side or stacked. */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
internal class ListDetailScaffoldContent(
    private val navigator: ThreePaneScaffoldNavigator<Any>,
    private val activity: JPCImportMultipleShapesActivity,
    private val scope: CoroutineScope
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Directive and value both come from the navigator, so its navigation decides which panes
        // show; each pane lambda builds its content object and invokes it with the pane scope.
        ListDetailPaneScaffold(
            directive = navigator.scaffoldDirective,
            value = navigator.scaffoldValue,
            listPane = { ListDetailPaneContent(activity, innerPadding, scope, navigator)(this) },
            detailPane = { ProgressListDetailPaneContent(navigator, activity, innerPadding)(this) }
        )
    }
}
