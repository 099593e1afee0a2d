package com.miberen.mapapp.jpc

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Surface that hosts the altitude settings scaffold.
 *
 * @param activity Activity that provides the screen parts
 */
internal class AltitudeSettingsSurfaceLambda(private val activity: AltitudeSettingsActivity) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
            composeSurface()
        }

        /**
         * Shows the surface with the theme's surface color as background.
         */
        @Composable
        private fun composeSurface() {
            // The background reads the current MaterialTheme, so this should be composed inside a
            // theme. Without one, the default color scheme applies.
            Surface(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface),
                content = { AltitudeSettingsScaffoldLambda(activity)() }
            )
        }
    }
