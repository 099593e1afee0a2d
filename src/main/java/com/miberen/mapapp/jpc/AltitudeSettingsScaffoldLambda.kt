package com.miberen.mapapp.jpc

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable

/**
 * Scaffold of the altitude settings screen.
 *
 * @param activity Activity that provides the screen parts
 */
internal class AltitudeSettingsScaffoldLambda (private val activity: AltitudeSettingsActivity) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
            composeScaffold()
        }

        /**
         * Shows the scaffold with its top bar and content.
         */
        @Composable
        private fun composeScaffold() {
            // `it` is the scaffold's inner padding and must reach the content lambda, or the
            // content overlaps the top bar.
            Scaffold(
                topBar = { AltitudeSettingsTopBarLambda(activity)() },
                content = { AltitudeSettingsContentLambda(activity)(it) }
            )
        }
    }
