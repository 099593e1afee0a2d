/*
 * Fills a dropdown menu column with items that set flags on the activity's view model or start a
 * shape-file import. Every item also sets the caller's shared state to false, which is the flag
 * that keeps the menu shown. The instance is a composable function value taking a ColumnScope, so
 * the items compose inside the caller's menu column. The preview item appears only while no shape
 * is selected.
 */
package com.miberen.mapapp.shapes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.wizard.GeoImportLauncher

/**
 * Content for the Dropdown menu.
 */
internal class DropdownMenuContent(
    private val activity: JPCShapeListActivity,
    private val state: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    private fun ColumnScope.composeDropdownMenu() {
        // Each onClick acts first and then closes the menu; without the state reset, the menu
        // would stay open after a choice.
        DropdownMenuItem(
            text = {
                Text(text = stringResource(ResourceIds2.draw_area))
            }, onClick = {
                activity.viewModel.showDrawArea.value = true
                state.value = false
            })
        DropdownMenuItem(
            text = {
                Text(text = stringResource(ResourceIds2.import_shapes))
            }, onClick = {
                GeoImportLauncher.importShapeFiles(activity, activity.resultLauncher)
                state.value = false
            })

        // nothing in the tree opened the sort dialog and the new-folder dialog: one item each (the list's menu)
        DropdownMenuItem(text = { Text(stringResource(com.miberen.mapapp.R.string.sort_by)) }, onClick = { activity.viewModel.showSortOrderDialog.value = true; state.value = false })
        DropdownMenuItem(text = { Text(stringResource(com.miberen.mapapp.R.string.shapes_new_folder)) }, onClick = { activity.viewModel.folderDialogOpen.value = true; state.value = false })
        // This is read during composition, so the preview item is shown or left out according to
        // selectedShape at the time the menu composes.
        if (activity.viewModel.selectedShape.value == null) {
            DropdownMenuItem(
                text = {
                    Text(text = stringResource(ResourceIds2.shapes_preview))
                }, onClick = {
                    activity.viewModel.showPreview.value = true
                    state.value = false
                })
        }
    }

    @Composable
    override fun invoke(p1: ColumnScope) {
        p1.composeDropdownMenu()
    }
}
