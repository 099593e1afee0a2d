/*
 * Builds the top-level screen: a surface in the theme's surface color holding the scaffold, plus
 * the import dialog whenever the view model reports it visible.
 */
package com.miberen.mapapp.wizard

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the activity, scope and navigator only to pass them down to the scaffold content.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
internal class SurfaceContent(
    private val activity: JPCImportMultipleShapesActivity,
    private val scope: CoroutineScope,
    private val navigator: ThreePaneScaffoldNavigator<Any>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The color is read from MaterialTheme, so it follows the enclosing theme.
        Surface(
            modifier = Modifier.background(MaterialTheme.colorScheme.surface),
            content = { ScaffoldContent(activity, scope, navigator)() }
        )
        // the dialog is drawn on top of the surface while the view model asks for it
        if (activity.viewModel.dialogVisible().value) {
            activity.ImportDialog()
        }
    }
}
