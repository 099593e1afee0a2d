/*
 * Draws a back-arrow icon that acts as a back control. The class is itself a composable function
 * value, so an instance can be passed wherever a no-argument composable lambda is expected.
 * Invoking it draws the icon, and a click hands the activity's stored coroutine scope and
 * navigator to the activity's back-press handling.
 */
package com.miberen.mapapp.shapes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.miberen.mapapp.ResourceIds2
import kotlinx.coroutines.CoroutineScope

/**
 * Back button.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
internal class BackButton(
    private val activity: JPCShapeListActivity,
    private val scope: CoroutineScope,
    private val navigator: ThreePaneScaffoldNavigator<*>,
) : @Composable () -> Unit {

    @Composable
    private fun composeBackButton() {
        // The content description comes from a string resource, so screen readers can announce the
        // icon even though it shows no text.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = ResourceIds2.back),
            modifier = Modifier
                .padding(start = 8.dp)
                .clickable {
                    // Only the stored references are forwarded here; the activity decides what
                    // going back actually does.
                    activity.handleBackPress(scope, navigator)
                }
        )
    }

    @Composable
    override fun invoke() {
        composeBackButton()
    }
}
