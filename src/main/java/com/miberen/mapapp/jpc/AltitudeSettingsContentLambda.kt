package com.miberen.mapapp.jpc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Scaffold content of the altitude settings screen.
 *
 * @param activity Activity that provides the settings content
 */
internal class AltitudeSettingsContentLambda (private val activity: AltitudeSettingsActivity) : @Composable (PaddingValues) -> Unit {
        /**
         * The scaffold passes its inner padding here; it is forwarded unchanged to the layout.
         */
        @Composable
        override fun invoke(p1: PaddingValues) {
            composeContent(p1)
        }

        /**
         * Lays out a top spacer followed by the activity's settings content.
         *
         * @param innerPadding Padding supplied by the scaffold
         */
        @Composable
        private fun composeContent(innerPadding: PaddingValues) {
            // Applying the scaffold padding keeps the settings below the top bar; without it they
            // would be drawn underneath the bar.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // This fixed 64 dp gap is added on top of the scaffold padding, so the settings
                // start that far below the bar.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                )
                // This runs inside the Column scope, so the settings stack from the top and are
                // centered horizontally.
                activity.SettingsContent()
            }
        }
    }
