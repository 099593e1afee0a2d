package jpc

import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator

/** Whether the list-detail scaffold shows one pane only (a phone), as the shape details ask to lay out their columns. */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
fun isOnlyOnePaneVisible(navigator: ThreePaneScaffoldNavigator<*>): Boolean =
    navigator.scaffoldDirective.maxHorizontalPartitions == 1
