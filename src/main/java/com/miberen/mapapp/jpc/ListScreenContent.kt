/*
 * Renders the scaffold body as a column with a header, a clickable placeholder row while no target
 * is chosen, the stored items or an empty message, and a centred move button at the bottom. Each
 * part reads its state from the activity's view model when it is composed, so changes to
 * selectedTarget, items or buttonEnabled redraw the parts that use them. Clicks only act through
 * the view model and the activity: the placeholder row sets showDialog, and the button moves the
 * item and then schedules the activity to finish 300 ms later.
 */
package com.miberen.mapapp.jpc

import com.miberen.mapapp.R.string as StringRes
import app.jpc.ui.RouteStoreHolder
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Content of the scaffold: target selection, the stored items and the move button.
 */
internal class ListScreenContent(
    private val activity: JPCMoveDBItemActivity
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(
        innerPadding: PaddingValues
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
        ) {

            activity.Header()

            // The placeholder row and the spacer below it are shown only while selectedTarget is
            // null, and both disappear once a target is set.
            if (activity.viewModel.selectedTarget.value == null) {

                val onSurfaceColor = MaterialTheme.colorScheme.onSurface
                val strokeWidthVal = 3.dp
                val imageSizeVal = 42.dp

                // A click anywhere on the row sets showDialog to true, and whatever observes that
                // flag shows the dialog. The leading content is an empty 42 dp box with a 3 dp
                // circular outline in the onSurface colour.
                ListItem(
                    headlineContent = RouteStoreHolder.listItemTexts.headline(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = { showDialog(activity) }),
                    leadingContent = {
                        Box(
                            modifier = Modifier
                                .size(imageSizeVal)
                                .border(strokeWidthVal, onSurfaceColor, CircleShape)
                        )
                    }
                )

                Spacer(modifier = Modifier.height(16.dp))
            }

            val items = activity.viewModel.items
            // When items is empty, a centred message replaces the list, so the LazyColumn is only
            // built when there is at least one row.
            if (items.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = stringResource(StringRes.cd_nothing_stored_pref),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                LazyColumn(
                    content = { buildItemList(items, activity, this) }
                )
            }

            // weight(1f) takes up all the height left in the column, which pushes the button row
            // to the bottom of the screen.
            Spacer(modifier = Modifier.weight(1f))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The button can only be clicked while buttonEnabled is true.
                Button(onClick = { moveAndFinish(activity) }, enabled = activity.viewModel.buttonEnabled.value) {
                    ButtonContent(activity)
                }
            }
        }
    }

    private companion object {

        /**
         * Requests the dialog to be shown.
         */
        private fun showDialog(activity: JPCMoveDBItemActivity) {
            // This only sets the flag, and nothing in this class sets it back to false.
            activity.viewModel.showDialog.value = true
        }

        /**
         * Moves the DB entry and finishes the activity after a short delay.
         */
        private fun moveAndFinish(activity: JPCMoveDBItemActivity) {
            // moveItem runs first. Finishing is then posted on the content view with a 300 ms
            // delay instead of being called directly, so the activity stays open for that time
            // after moveItem returns.
            activity.viewModel.moveItem()
            activity.contentView.postDelayed({ finishActivity(activity) }, 300)
        }

        /**
         * Finishes the activity.
         */
        private fun finishActivity(activity: JPCMoveDBItemActivity) {
            activity.finish()
        }

        /**
         * Build the item list
         */
        private fun buildItemList(list: SnapshotStateList<Item>, activity: JPCMoveDBItemActivity, scope: LazyListScope) {

            // Each entry in the snapshot list becomes one lazy row drawn by ItemContent. No key is
            // passed, so rows are identified by their position.
            scope.items(list) { item ->
                ItemContent(activity, item)
            }
        }
    }
}
