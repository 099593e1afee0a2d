/*
 * Drives the contextual action bar shown while list entries are selected. It builds the menu,
 * shows or hides entries by how many things are selected, passes clicks to the owning list
 * activity, and clears the selection when the mode ends. Selection state lives in the activity's
 * viewModel, read as group ids and item ids. The RecyclerView adapter holds its own visual
 * selection, which is cleared separately. Android calls onCreateActionMode once,
 * onPrepareActionMode before display and on invalidation, and onDestroyActionMode when the mode
 * closes. Subclasses can supply [items] to move select and edit into a submenu alongside extra
 * entries.
 */
package com.miberen.mapapp.lists

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.ConfirmDialog
import app.util.DialogHelper
import com.miberen.mapapp.R.string as StringRes
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StyleResourceIds

abstract class ListSelectionActionModeCallback(
    private val listActivity: AbstractWaypointListActivity,
    private val recyclerView: RecyclerView,
    private val title: String?
) : ActionMode.Callback {

    // a body: a bare `companion object` line takes the next line's `open` and leaves [items] final
    companion object {}

    /**
     * Extra entries placed under the select submenu; an empty list keeps select and edit as
     * top-level actions. Their ids are not matched in onActionItemClicked, so a click on one
     * returns false there.
     */
    open val items: List<MenuEntry> = emptyList()

    private fun clearAdapterSelection(adapter: SelectableListAdapter) {
        adapter.clearSelection()
    }

    /**
     * Maps each fixed menu id to an activity call and returns true; any other id returns false,
     * reporting the click as not handled.
     */
    override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                listActivity.reloadItems()
            }
            2 -> {
                with(listActivity) {
                    val appCtx = applicationContext
                    val selectedSet = viewModel.selectedGroupIds()
                    val allowedSet = viewModel.selectedItemIds()
                    val confirmDialog = ConfirmDialog()
                    val args = Bundle()
                    // The dialog receives menu id 2 under "action", together with its message and
                    // positive button label, through the argument bundle.
                    args.putInt("action", 2)
                    // With no groups selected, the message names only the item count; otherwise it
                    // names the pluralised group count followed by the item count in parentheses,
                    // both inserted into the same confirmation text.
                    if (selectedSet.isEmpty()) {
                        val strMsg = appCtx.getString(
                            ResourceIds2.confirmBulkActionMsg,
                            viewModel.formatItemCount(allowedSet.size)
                        )
                        args.putString("msg", strMsg)
                    } else {
                        val action = "${
                            appCtx.resources.getQuantityString(
                                StyleResourceIds.selectedGroupCount,
                                selectedSet.size,
                                selectedSet.size
                            )
                        } (${viewModel.formatItemCount(allowedSet.size)})"
                        val strMsg = appCtx.getString(ResourceIds2.confirmBulkActionMsg, action)
                        args.putString("msg", strMsg)
                    }
                    args.putString("bt.pos.txt", appCtx.getString(StringRes.bulkAction))
                    confirmDialog.arguments = args
                    DialogHelper.showDialogSafely(this, confirmDialog)
                }
            }
            3 -> listActivity.openFolderPicker(listActivity.viewModel.getTitle())
            4 -> {
                with(listActivity) {
                    // Uses the first selected item id; onPrepareActionMode shows this entry only
                    // when exactly one item is selected, so that is normally the only one.
                    val action = viewModel.selectedItemIds().firstOrNull()
                    if (action != null) {
                        selectItem(action)
                    }
                }
            }
            5 -> {
                with(listActivity) {
                    // Likewise opens the editor for the first selected group, which the visibility
                    // rule keeps to a single group.
                    viewModel.selectedGroupIds().firstOrNull()?.apply {
                        openEditDialog(this)
                    }
                }
            }
            10 -> listActivity.openItemsDialog(true)
            11 -> listActivity.openItemsDialog(false)
            else -> return false
        }
        return true
    }

    /**
     * Adds every action to group 0, and the order argument (0 to 12) sets the display order. When
     * [items] is non-empty, select, edit and the extras go into a submenu with id 42, which has no
     * case in onActionItemClicked.
     */
    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        with(menu) {
            add(0, 1, 0, ResourceIds2.actionReload).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            add(0, 3, 2, ResourceIds2.actionChooseFolder).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            if (items.isEmpty()) {
                (add(0, 4, 6, ResourceIds2.actionSelect).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM))
                add(0, 5, 0, ResourceIds2.actionEdit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            } else {
                val miActions = addSubMenu(0, 42, 6, ResourceIds2.actionSelect)
                miActions.add(0, 4, 0, ResourceIds2.actionSelect)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                miActions.add(0, 5, 0, ResourceIds2.actionEdit)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

                items.forEach {
                    miActions.add(0, it.id, 0, it.titleRes)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                }
            }
            add(0, 10, 8, ResourceIds2.actionOpenItemsEnabled).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            add(0, 11, 10, ResourceIds2.actionOpenItemsDisabled).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            add(0, 2, 12, StringRes.bulkAction).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }

        // A null title leaves the action mode's title unchanged.
        if (title != null) {
            actionMode.title = title
        }

        return true
    }

    override fun onDestroyActionMode(actionMode: ActionMode) {
        // The adapter must be a SelectableListAdapter or the cast throws. Its selection is cleared
        // through post, so that runs later from the view's message queue rather than inside this
        // callback, while the viewModel selection is cleared at once.
        val adapter = recyclerView.adapter as SelectableListAdapter
        recyclerView.post {
            clearAdapterSelection(adapter)
        }
        listActivity.viewModel.clearSelection()
    }

    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val viewModel = listActivity.viewModel

        // Select is shown only for exactly one selected item and edit only for exactly one
        // selected group, matching the firstOrNull lookups in onActionItemClicked.
        menu.findItem(4)?.isVisible = viewModel.selectedItemIds().size == 1 //select item menu
        menu.findItem(5).isVisible = viewModel.selectedGroupIds().size == 1 //edit item menu

        return true
    }

    /**
     * Id and string resource of one extra submenu entry taken from [items].
     */
    class MenuEntry(val id: Int, val titleRes: Int)
}
