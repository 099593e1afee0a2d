/*
 * Suspending function value that first moves the three-pane scaffold navigator back and then
 * deselects the shape on the activity's view model.
 */
package com.miberen.mapapp.shapes

import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import kotlinx.coroutines.CoroutineScope

/**
 * Navigates back in the scaffold, then deselects the shape.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
internal class NavigateBackEffect(
    private val navigator: ThreePaneScaffoldNavigator<*>,
    private val activity: JPCShapeListActivity,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        navigator.navigateBack()
        // Passing null as the shape clears the selection after the pane change.
        activity.viewModel.setCurrentShape(activity, null)
    }
}
