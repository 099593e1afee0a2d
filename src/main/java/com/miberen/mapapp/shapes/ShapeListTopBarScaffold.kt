/*
 * Builds the Material 3 top app bar for the shape list as callable objects that Compose invokes
 * directly. `renderTopAppBar` fills the title and navigation slots from other composable objects,
 * and its actions slot comes from `ShapeTopBarActions`. `ShapeTopBarActions` picks one of three
 * layouts from view-model state: multi-select mode first, then a shown shape, then the plain list.
 * Each layout remembers its own Boolean that opens and closes its dropdown, and every menu item
 * resets that Boolean to false after it does its work.
 */
package com.miberen.mapapp.shapes

import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.adaptive.navigation.ThreePaneScaffoldNavigator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.miberen.mapapp.jpc.JPCMoveDBItemActivity
import kotlinx.coroutines.CoroutineScope
import com.miberen.mapapp.R.string as Strings
import ui.ShapeListComposables

// The top bar of the shape list: the title, the back button and the actions of the list, of a shown shape or of
// the selection.
internal class ShapeListTopBarScaffold(
    private val activity: JPCShapeListActivity,
    private val scope: CoroutineScope,
    private val navigator: ThreePaneScaffoldNavigator<Any>
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        renderTopAppBar()
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun renderTopAppBar() {
        // New title, back-button and actions objects are built on every recomposition and invoked
        // at once; they keep no UI state themselves, because menu visibility lives in `remember`.
        TopAppBar(
            title = { TitleText(activity)() },
            navigationIcon = { BackButton(activity, scope, navigator)() },
            actions = { ShapeTopBarActions(activity)(this) }
        )
    }

    /**
     * Acts as the actions slot's content: the `RowScope` receiver of the TopAppBar `actions`
     * lambda is passed in as the single argument.
     */
    class ShapeTopBarActions(private val activity: JPCShapeListActivity) : @Composable (RowScope) -> Unit {

        /**
         * The helpers write or read a caller-owned `MutableState<Boolean>`; Compose recomposes
         * readers of that state, so the dropdown opens or closes on the next frame.
         */
        companion object {

            private fun openShapeSettings(jPCShapeListActivity: JPCShapeListActivity) {
                jPCShapeListActivity.viewModel.openInViewer(jPCShapeListActivity)
            }

            private fun expandDropdown(mutableState: MutableState<Boolean>) {
                setDropdownVisible(mutableState, true)
            }

            private fun collapseDropdown(mutableState: MutableState<Boolean>) {
                setDropdownVisible(mutableState, false)
            }

            private fun openShapeFilter(jPCShapeListActivity: JPCShapeListActivity) {
                jPCShapeListActivity.viewModel.openInViewer(jPCShapeListActivity)
            }

            /**
             * The three setters are interchangeable, since each only assigns `value`; the menus
             * call whichever matches their branch.
             */
            internal fun setActionsVisible(mutableState: MutableState<Boolean>, visible: Boolean) {
                mutableState.value = visible
            }

            private fun expandActions(mutableState: MutableState<Boolean>) {
                setActionsVisible(mutableState, true)
            }

            private fun collapseActions(mutableState: MutableState<Boolean>) {
                setActionsVisible(mutableState, false)
            }

            internal fun setOverflowVisible(mutableState: MutableState<Boolean>, visible: Boolean) {
                mutableState.value = visible
            }

            private fun expandOverflow(mutableState: MutableState<Boolean>) {
                setOverflowVisible(mutableState, true)
            }

            private fun collapseOverflow(mutableState: MutableState<Boolean>) {
                setOverflowVisible(mutableState, false)
            }

            internal fun setDropdownVisible(mutableState: MutableState<Boolean>, visible: Boolean) {
                mutableState.value = visible
            }

            /**
             * The three readers all return the same `value`; they differ only in which branch uses
             * them.
             */
            private fun isNavVisible(mutableState: MutableState<Boolean>) = mutableState.value

            private fun isMenuExpanded(mutableState: MutableState<Boolean>) = mutableState.value

            private fun isOverflowExpanded(mutableState: MutableState<Boolean>) = mutableState.value
        }

        @Composable
        override operator fun invoke(p1: RowScope) {
            buildTopAppBarActions(p1)
        }

        @Composable
        fun buildTopAppBarActions(rowScope: RowScope) {
            val viewModel = activity.viewModel
            // Branch order sets priority: multi-select mode wins even when a shape is shown, and
            // the plain list layout appears only when neither applies.
            if (viewModel.multiSelectMode.value) {
                // Multi-selection: action button plus the selection menu
                val mutableState = remember { mutableStateOf(false) }
                // Enabled only for exactly one selected shape with `canShowCount` true; for
                // example, two selected shapes, or one with `canShowCount` false, leave it
                // disabled.
                Button(
                    onClick = { openShapeFilter(activity) },
                    enabled = viewModel.selectedShapes.size == 1 && viewModel.canShowCount.value,
                    content = ShapeListComposables.selectionActionButtonContent()
                )
                IconButton(onClick = { expandActions(mutableState) }, content = ShapeListComposables.selectionMenuIcon())
                // The same state that the icon button sets to true drives `expanded`, and it is
                // passed into the menu so that items can close it after a click.
                DropdownMenu(expanded = isNavVisible(mutableState), onDismissRequest = { collapseActions(mutableState) }) {
                    ShapeSelectionMenu(activity, mutableState)(this)
                }
            } else if (viewModel.currentShape.value != null) {
                // A single shape is shown
                val mutableState = remember { mutableStateOf(false) }
                // This is the only button in the shown-shape layout; the remaining actions are in
                // `ShapeViewMenu`.
                Button(onClick = { openShapeSettings(activity) }, content = ShapeListComposables.shapeActionButtonContent())
                IconButton(onClick = { expandDropdown(mutableState) }, content = ShapeListComposables.shapeMenuIcon())
                DropdownMenu(expanded = isOverflowExpanded(mutableState), onDismissRequest = { collapseDropdown(mutableState) }) {
                    ShapeViewMenu(activity, mutableState)(this)
                }
            } else {
                // Plain list: only the overflow menu
                val mutableState = remember { mutableStateOf(false) }
                IconButton(onClick = { expandOverflow(mutableState) }, content = ShapeListComposables.listMenuIcon())
                DropdownMenu(expanded = isMenuExpanded(mutableState), onDismissRequest = { collapseOverflow(mutableState) }) {
                    DropdownMenuContent(activity, mutableState)(this)
                }
            }
        }

        /**
         * Receives the `ColumnScope` from `DropdownMenu` content and owns no state; it only clears
         * the `optionsVisible` state that it was given.
         */
        class ShapeSelectionMenu(
            private val activity: JPCShapeListActivity,
            private val optionsVisible: MutableState<Boolean>
        ) : @Composable (ColumnScope) -> Unit {

            @Composable
            override operator fun invoke(p1: ColumnScope) {
                selectionMenuContent(p1)
            }

            @Composable
            fun selectionMenuContent(columnScope: ColumnScope) {
                val viewModel = activity.viewModel
                // Edit appears only for a single selection, so `startEdit` is never offered for
                // several shapes at once.
                if (viewModel.selectedShapes.size == 1) {
                    DropdownMenuItem(text = ShapeListComposables.selectionEditItemText(), onClick = {
                        viewModel.startEdit()
                        setActionsVisible(optionsVisible, false)
                    })
                }
                DropdownMenuItem(text = ShapeListComposables.selectionStatusItemText(), onClick = {
                    viewModel.updateStatusMessage(activity)
                    setActionsVisible(optionsVisible, false)
                })
                // Passes the ids of all selected shapes, in the selection's iteration order, as
                // one `LongArray`.
                DropdownMenuItem(text = ShapeListComposables.selectionExportItemText(), onClick = {
                    activity.showActionFromSelectionFor(activity, viewModel.selectedShapes.map { it.id }.toLongArray())
                    setActionsVisible(optionsVisible, false)
                })
                // The move item is shown only while `selectAllVisible` is true.
                if (viewModel.selectAllVisible.value) {
                    // Sends the selected ids, the type code and a localized type name to
                    // `JPCMoveDBItemActivity`; once the activity has been started, the menu closes
                    // and `exitMultiSelect` is called.
                    DropdownMenuItem(text = ShapeListComposables.selectionMoveItemText(), onClick = {
                        val intent = Intent(activity, JPCMoveDBItemActivity::class.java)
                        intent.putExtra("dbItemType", 10)
                        val selectedShapes = viewModel.selectedShapes
                        val arrayList = ArrayList<Long>(selectedShapes.size)
                        for (it in selectedShapes) {
                            arrayList.add(it.id)
                        }
                        intent.putExtra("dbItemId", arrayList.toLongArray())
                        intent.putExtra("dbItemTypeName", activity.getString(Strings.shapeTypeName))
                        activity.startActivity(intent)
                        setActionsVisible(optionsVisible, false)
                        viewModel.exitMultiSelect()
                    })
                }
            }
        }

        /**
         * Menu for a single shown shape; unlike the selection menu, it has no conditional items.
         */
        class ShapeViewMenu(
            private val activity: JPCShapeListActivity,
            private val optionsVisible: MutableState<Boolean>
        ) : @Composable (ColumnScope) -> Unit {

            @Composable
            override operator fun invoke(p1: ColumnScope) {
                viewMenuContent(p1)
            }

            @Composable
            fun viewMenuContent(columnScope: ColumnScope) {
                val viewModel = activity.viewModel
                DropdownMenuItem(text = ShapeListComposables.shapeShareItemText(), onClick = {
                    viewModel.currentShape.value?.let { activity.showActionFromSelectionFor(activity, longArrayOf(it.id)) }
                    setDropdownVisible(optionsVisible, false)
                })
                // Edit is always offered here, and the view model decides which shape `startEdit`
                // acts on.
                DropdownMenuItem(text = ShapeListComposables.shapeEditItemText(), onClick = {
                    viewModel.startEdit()
                    setDropdownVisible(optionsVisible, false)
                })
                DropdownMenuItem(text = ShapeListComposables.shapeStatusItemText(), onClick = {
                    viewModel.updateStatusMessage(activity)
                    setDropdownVisible(optionsVisible, false)
                })
            }
        }
    }
}
