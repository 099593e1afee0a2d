/*
 * Overlay fills its parent and centres an indeterminate progress spinner over it.
 */
package ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** A busy indicator over the screen. */
object Loader {
    @Composable
    fun Overlay(activity: Activity) {
        // The colour is ARGB, black at alpha 0x40 (about a quarter opaque), so the screen stays
        // visible under the dim.
        Box(Modifier.fillMaxSize().background(Color(0x40000000)), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}
