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
import properties.propertiesDialog

/**
 * Represents the content that should be rendered in the scaffold.
 */
@OptIn(ExperimentalMaterial3AdaptiveApi::class)
class ScaffoldContent(
    private val activity: JPCShapeListActivity,
    private val scope: CoroutineScope,
    private val navigator: ThreePaneScaffoldNavigator<Long>
) : @Composable () -> Unit {

    /**
     * Renders the scaffold with its top bar and the list-detail panes, followed by
     * the dialog that is currently requested.
     */
    @Composable
    override fun invoke() {
        Scaffold(
            topBar = ShapeListTopBarScaffold(activity, scope, navigator),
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
                                val item = activity.shapeManager.findShapeById(currentItem)
                                /** The detail content shown in the details panel of the scaffold as well as the modal view when compact */
                                if (item != null) activity.ShapeDetail(innerPadding, item, navigator)
                            }
                        }
                    }
                )
                if (activity.shapeManager.shapeLockState.value != null) {
                    activity.ShapeLockDialog()
                } else if (activity.shapeManager.contextMenuState.value != null) {
                    activity.ContextMenuDialog()
                } else if (activity.shapeManager.newFolderDialogState.value) {
                    newFolderNameDialog(
                        dismiss = { dismissNewFolderDialog() },
                        createFolder = { createFolder(it) }
                    )
                } else if (activity.shapeManager.sortDialogState.value) {
                    activity.SortDialog()
                } else if (activity.shapeManager.propertiesDialogState.value) {
                    activity.shapeManager.propertiesDialogContent.value?.let {
                        propertiesDialog(
                            it,
                            dismiss = { dismissPropertiesDialog() }
                        )
                    }
                } else if (activity.shapeManager.shareDialogState.value) {
                    activity.ShareDialog()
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
        if (activity.shapeManager.isShapeSelectionState.value) {
            activity.shapeManager.toggleShapeSelection(shapeInfo)
        } else if (shapeInfo.isVisible) {
            activity.shapeManager.openShape(shapeInfo)
        } else if (!activity.shapeManager.isShapeSelectionState.value) {
            scope.launch {
                navigator.navigateTo(
                    ListDetailPaneScaffoldRole.Detail,
                    shapeInfo.id
                )
                activity.shapeManager.showDetails(activity, shapeInfo)
            }
        }
    }

    /**
     * Method that handles an event when a shape is selected.
     *
     * @param shapeInfo The selected shape/timed location.
     */
    private fun onShapeSelected(shapeInfo: TimedLocationItem) {
        activity.shapeManager.selectShape(shapeInfo)
    }

    /**
     * Method that dismisses the new folder dialog.
     */
    private fun dismissNewFolderDialog() {
        activity.shapeManager.newFolderDialogState.value = false
    }

    /**
     * Method that creates a new folder.
     *
     * @param newFolderName The new folder name.
     */
    private fun createFolder(newFolderName: String) {
        activity.shapeManager.createFolder(activity, newFolderName)
    }

    /**
     * Method that dismisses the properties dialog.
     */
    private fun dismissPropertiesDialog() {
        activity.shapeManager.propertiesDialogState.value = false
    }
}
