/*
 * Builds the restore screen from the activity's view model state. It has a top bar whose back icon
 * finishes the activity, and a bottom restore button that appears only once a file is selected.
 * The body is the centred file-picker button until contentReady, then either the error text or the
 * activity's own MainContent. The view model's state values are read during composition, so a
 * change to one recomposes the part that reads it.
 */
package com.miberen.mapapp.backup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.miberen.mapapp.ResourceIds2
import ui.DrawConfig

/**
 * Implementing the composable function type lets an instance be invoked as screen content, with
 * the activity captured for its view model and callbacks.
 */
internal class RestoreScaffoldContent(private val activity: JPCRestoreActivity) : @Composable () -> Unit {

    /**
     * TopAppBar is experimental in Material 3, hence the opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = DrawConfig.labels.topBarTitle(),
                    navigationIcon = {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            stringResource(ResourceIds2.back),
                            Modifier
                                .padding(start = 8.dp)
                                .clickable { finishActivity(activity) },
                            MaterialTheme.colorScheme.onSurface,
                        )
                    },
                )
            },
            bottomBar = {
                if (activity.viewModel.selectedFile.value != null) {
                    // The safe-gesture bottom inset keeps the button clear of the system gesture
                    // area at the screen edge.
                    val bottomPadding = WindowInsets.safeGestures.asPaddingValues().calculateBottomPadding()
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = bottomPadding),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // The button appears once a file is chosen but stays disabled until
                        // restoreEnabled is true; a click goes through enableRestore.
                        Button(
                            onClick = { enableRestore(activity) },
                            enabled = activity.viewModel.restoreEnabled.value,
                            content = DrawConfig.labels.restoreLabel(),
                        )
                    }
                }
            },
            content = { innerPadding ->
                // Until the content is ready only the centered button is shown
                if (!activity.viewModel.contentReady.value) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(innerPadding),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Button(
                            onClick = { activity.launchFilePicker() },
                            content = DrawConfig.labels.centerButtonLabel(),
                        )
                    }
                } else {
                    // An error message, when set, replaces the main content with centred
                    // error-coloured text.
                    val errorMessage = activity.viewModel.errorMessage.value as String?
                    if (errorMessage != null) {
                        Column(
                            Modifier
                                .fillMaxSize()
                                .padding(innerPadding),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(errorMessage, color = MaterialTheme.colorScheme.error)
                        }
                    } else {
                        // MainContent receives the scaffold padding, so it is laid out between the
                        // two bars.
                        activity.MainContent(innerPadding)
                    }
                }
            },
        )
    }

    private fun finishActivity(activity: JPCRestoreActivity) {
        activity.finish()
    }

    private fun enableRestore(activity: JPCRestoreActivity) {
        // Only writes the view model's importFailed flag; nothing else happens in this class on
        // the click.
        activity.viewModel.importFailed.value = true
    }
}
