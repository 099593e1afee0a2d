package com.miberen.mapapp.shapes

import androidx.compose.material3.Scaffold
import androidx.compose.material3.adaptive.ExperimentalMaterial3AdaptiveApi
import androidx.compose.material3.adaptive.layout.AnimatedPane
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffold
import androidx.compose.material3.adaptive.layout.ListDetailPaneScaffoldRole
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.runtime.Composable
import com.miberen.mapapp.TimedLocationItem
import folders.newFolderNameDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import R.ShapeStructureDialog as propertiesDialog

/**
 * Represents the content that should be rendered in the scaffold.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
class ScaffoldContent(
    private val activity: JPCShapeListActivity,
    private val scope: CoroutineScope,
    private val navigator: ThreePaneScaffoldNavigator<Any>
) : @Composable () -> Unit {

    /**
     * Renders the scaffold with its top bar and the list-detail panes, followed by
     * the dialog that is currently requested.
     */
    @Composable
    override fun invoke() {
        Scaffold(
            topBar = { ShapeListTopBarScaffold(activity, scope, navigator)() },
            content = { innerPadding ->
                ListDetailPaneScaffold(
                    directive = navigator.scaffoldDirective,
                    value = navigator.scaffoldValue,
                    listPane = {
                        AnimatedPane {
                            activity.ShapeList(
                                innerPadding,
                                { onShapeClicked(it) },
                                { onShapeSelected(it) }
                            )
                        }
                    },
                    detailPane = {
                        AnimatedPane {
                            // The content key of the current destination is the id of the shown shape
                            val currentItem = navigator.currentDestination?.contentKey
                            if (currentItem != null) {
                                // The key comes from shapeInfo.id in onShapeClicked, so this cast
                                // requires that id to be a Long; any other key type throws here. A
                                // null lookup leaves the pane empty.
                                val item = activity.viewModel.getShapeById(currentItem as Long)
                                /** The detail content shown in the details panel of the scaffold as well as the modal view when compact */
                                if (item != null) activity.ShapeDetails(innerPadding, item, navigator)
                            }
                        }
                    }
                )
                if (activity.viewModel.showInfoDialog.value) {
                    // Only one dialog shows at a time, and this order sets which one. If several
                    // flags are set, the info dialog wins and the rest wait until the earlier ones
                    // are cleared.
                    activity.PinnedInfoDialog()
                } else if (activity.viewModel.editedShape.value != null) {
                    activity.EditNameDialog()
                } else if (activity.viewModel.folderDialogOpen.value) {
                    newFolderNameDialog(
                        dismiss = { dismissNewFolderDialog() },
                        createFolder = { createFolder(it) }
                    )
                } else if (activity.viewModel.showSortOrderDialog.value) {
                    activity.SortOrderDialog()
                } else if (activity.viewModel.showDialog.value) {
                    // With showDialog set but no current features, no dialog appears, and the
                    // delete confirmation further down stays blocked.
                    activity.viewModel.currentFeatures.value?.let {
                        propertiesDialog(
                            it,
                            onDismiss = { dismissPropertiesDialog() }
                        )
                    }
                } else if (activity.viewModel.statusMessage.value != null) {
                    activity.DeleteConfirmDialog()
                }
            }
        )
    }

    /**
     * Method that will handle an event when a shape is clicked
     *
     * @param shapeInfo The selected shape/timed location.
     */
    private fun onShapeClicked(shapeInfo: TimedLocationItem) {
        // Multi-select mode takes precedence, so clicks there only toggle selection. Visible
        // shapes are selected in place, and only hidden ones open the detail pane.
        if (activity.viewModel.multiSelectMode.value) {
            activity.viewModel.toggleSelection(shapeInfo)
        } else if (shapeInfo.isVisible()) {
            activity.viewModel.selectShape(shapeInfo)
        } else if (!activity.viewModel.multiSelectMode.value) {
            scope.launch {
                navigator.navigateTo(
                    ListDetailPaneScaffoldRole.Detail,
                    shapeInfo.id
                )
                // Runs only after navigateTo has returned.
                activity.viewModel.setCurrentShape(activity, shapeInfo)
            }
        }
    }

    /**
     * Method that handles an event when a shape is selected.
     *
     * @param shapeInfo The selected shape/timed location.
     */
    private fun onShapeSelected(shapeInfo: TimedLocationItem) {
        activity.viewModel.selectSingle(shapeInfo)
    }

    /**
     * Method that dismisses the new folder dialog.
     */
    private fun dismissNewFolderDialog() {
        // Clearing the flag lets the next dialog in the priority chain of invoke show, if its flag
        // is set.
        activity.viewModel.folderDialogOpen.value = false
    }

    /**
     * Method that creates a new folder.
     *
     * @param newFolderName The new folder name.
     */
    private fun createFolder(newFolderName: String) {
        activity.viewModel.createFolder(activity, newFolderName)
    }

    /**
     * Method that dismisses the properties dialog.
     */
    private fun dismissPropertiesDialog() {
        // Clearing the flag hides the properties dialog, and a pending delete confirmation can
        // then show.
        activity.viewModel.showDialog.value = false
    }
}
