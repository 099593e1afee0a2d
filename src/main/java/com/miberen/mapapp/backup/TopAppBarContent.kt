/*
 * Draws the backup screen's top app bar: invoking an instance calls TopBar, which shows the title
 * content from TrackInfo.Lambdas and a back arrow that passes clicks to the activity's handleBack.
 */
package com.miberen.mapapp.backup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.TrackInfo
import com.miberen.mapapp.ResourceIds2

internal class TopAppBarContent(private val activity: JPCBackupActivity) :
    @Composable () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun TopBar() {
        // Padding comes before clickable in the modifier chain, so the 8dp start inset lies
        // outside the tap area and only the icon itself responds.
        TopAppBar(
            title = TrackInfo.Lambdas.titleContent(),
            navigationIcon = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(ResourceIds2.back),
                    modifier = Modifier.padding(start = 8.dp)
                        .clickable { activity.handleBack() },
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        )
    }

    /**
     * Delegates to TopBar so an instance can be passed wherever a no-argument composable lambda is
     * expected.
     */
    @Composable
    override fun invoke() {
        TopBar()
    }

}
