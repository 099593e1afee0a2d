/*
 * Wraps the list-detail body in a Material scaffold with the activity's top bar, sharing one scope
 * and navigator between them.
 */
package com.miberen.mapapp.wizard

import androidx.compose.material3.Scaffold
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3AdaptiveApi::class)
internal class ScaffoldContent(
    private val activity: JPCImportMultipleShapesActivity,
    private val scope: CoroutineScope,
    private val navigator: ThreePaneScaffoldNavigator<Any>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The padding the scaffold passes in accounts for the top bar and is forwarded to the
        // body.
        Scaffold(
            topBar = { activity.TopBar(scope, navigator) },
            content = { ListDetailScaffoldContent(navigator, activity, scope)(it) }
        )
    }
}
