package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import app.route.ListItem

/**
 * [RecyclerView.Adapter] that has selectable items and can be controlled via callback.
 *
 * @param ctx The context.
 * @param initialSelection Initial selection to be set.
 */
abstract class SelectableListAdapter(
    protected val ctx: Context,
    val items: MutableList<ListItem>,
    private val selectionListener: SelectionListener,
    initialSelection: Set<Long>? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * If false, selecting an item in [SelectionMode.SingleClickSelect] mode deselects all others.
     */
    private var multiSelect = true
    /**
     * Holds item IDs, not positions. The listener receives this same set, not a copy, so it also
     * sees later changes.
     */
    val selectedIds = HashSet<Long>()
    protected val inflater: LayoutInflater = LayoutInflater.from(ctx)

    private var clearOnNewSelection: Boolean = false

    /**
     * The current selection mode.
     */
    private var selectionMode: SelectionMode = SelectionMode.LongCLickToSwitchSelectionMode

    /**
     * Is the selection mode active?
     */
    private var selectionActive = false

    /**
     * Simple interface to be implemented to receive selection notifications.
     */
    interface SelectionListener {

        /**
         * Called when the selection symbol of an item is tapped.
         *
         * @param item The target item
         * @return true to skip the default selection handling, else false
         */
        fun isSelectable(item: Any?): Boolean

        /**
         * Will be triggered if one or more items got selected.
         *
         * @param selectedIds The set of selected IDs.
         * @param triggerItem The item that triggered the change, null if items got removed.
         */
        fun onSelectionChanged(selectedIds: Set<Long>, triggerItem: Any?)

        /**
         * Will be triggered if the item has been tapped.
         *
         * @param itemId The item's ID.
         */
        fun onItemTapped(itemId: Long)
    }

    /**
     * Selection modes that can be set.
     */
    enum class SelectionMode {
        /**
         * Long click will toggle selection mode.
         */
        LongCLickToSwitchSelectionMode,

        /**
         * In CAB-selection mode, each single click will checkbox-select the related item.
         */
        SingleClickSelect
    }

    /**
     * A non-empty initial selection starts with selection mode active, so taps select instead of
     * reporting onItemTapped.
     */
    init {
        if (initialSelection != null && initialSelection.isNotEmpty()) {
            selectedIds.addAll(initialSelection)
            selectionActive = true
        }
    }

    /**
     * Attach some OnClickListener type listener related to the selection mode set.
     */
    private fun attachClickListener(v: View, id: Long, position: Int) {
        when (selectionMode) {
            SelectionMode.LongCLickToSwitchSelectionMode -> attachSelectionListeners(v, id, position)
            SelectionMode.SingleClickSelect -> attachSingleClick(v, id, position)
        }
    }

    /**
     * Set all necessary listeners for the provided view.
     *
     * @param v The view that will receive some long click listener.
     * @param id The view's ID.
     * @param position The position inside the [RecyclerView].
     */
    private fun attachSelectionListeners(v: View, id: Long, position: Int) {
        // The item and position are captured when the row is bound and stay fixed in the listeners
        // until the row is bound again.
        val item = items[position]
        v.setOnClickListener { toggleSelection(v, item, position) }
        v.setOnLongClickListener {
            // A long click starts the selection only while selection is inactive. Returning false
            // when it is already active leaves the long click unconsumed.
            if (!this.selectionActive) {
                if (selectedIds.contains(id).not()) {
                    if (clearOnNewSelection) {
                        selectedIds.clear()
                        notifyDataSetChanged()
                    }
                    selectedIds.add(id)
                    // The set is non-empty here, so this switches selectionActive to true and
                    // redraws the row.
                    updateSelectionState(position)
                    selectionListener.onSelectionChanged(selectedIds, item)
                }
                true
            } else false
        }
    }

    /**
     * Set a single click OnClickListener.
     */
    private fun attachSingleClick(v: View, id: Long, position: Int) {
        val item = items[position]
        v.setOnClickListener { selectExclusive(v, item, position) }
    }

    /**
     * Update the selection state.
     */
    private fun updateSelectionState(position: Int) {
        // The row is redrawn only when the active state flips. For example, removing the last ID
        // turns selection mode off.
        val newSelectionState = selectedIds.isNotEmpty()
        if (newSelectionState != selectionActive) {
            selectionActive = newSelectionState
            notifyItemChanged(position)
        }
    }

    /**
     * Find the items' indexes based on the given list of IDs.
     */
    private fun indexesOfIds(ids: Array<Long>): List<Int> {
        // For every ID, each matching position is added, so an ID that appears twice in items
        // yields two indexes. The cost is IDs times items.
        val result = ArrayList<Int>()
        for (id in ids) {
            items.forEachIndexed { index, item ->
                if (item.id == id) {
                    result.add(index)
                }
            }
        }
        return result
    }

    /**
     * Get all items that have one of the given IDs.
     *
     * @param ids The IDs of type [ListItem] to get.
     * @return A list of [ListItem] from the current adapter having property [ListItem.id] with a
     * value provided in the given Collection. Empty list if no [ListItem] can be found.
     */
    private fun itemsWithIds(ids: Collection<Long>): List<ListItem> {
        val result = ArrayList<ListItem>()
        items.forEach {
            if (ids.contains(it.id)) {
                result.add(it)
            }
        }

        return result
    }

    /**
     * Toggle the item's selection state.
     *
     * @param view The view bound to the item. Must be of type [Checkable] to handle the
     * selection state of the view.
     * @param item The selectable item.
     * @param position The item's position inside the containing [RecyclerView] subclass.
     */
    private fun toggleSelection(view: View, item: ListItem, position: Int) {
        val itemId = item.id
        // While selection is inactive, a tap is reported as onItemTapped and the selection stays
        // unchanged.
        if (selectionActive) {
            val newChecked = !selectedIds.contains(itemId)
            if (view is Checkable) {
                view.isChecked = newChecked
            }
            if (newChecked) {
                selectedIds.add(itemId)
            } else {
                selectedIds.remove(itemId)
                // Deselecting is the only path here that can end selection mode: removing the last
                // ID sets selectionActive to false.
                updateSelectionState(position)
            }
            notifyItemChanged(position)
            selectionListener.onSelectionChanged(selectedIds, item)
        } else {
            selectionListener.onItemTapped(itemId)
        }
    }

    /**
     * Toggle the selection state of the target item. Related view will get marked and the [selectedIds]
     * reacts accordingly.
     *
     * @param view The view related to the item. Must be an implementation of [Checkable].
     * @param item The item to check.
     * @param position The item's position inside the containing [RecyclerView].
     */
    private fun selectExclusive(view: View, item: ListItem, position: Int) {
        val itemId = item.id
        val toCheck = !selectedIds.contains(itemId)
        if (view is Checkable) {
            view.isChecked = toCheck
        }
        if (toCheck) {
            if (!multiSelect) {
                // The indexes must be looked up before clearing, so the rows that lose their check
                // mark get redrawn.
                for (idx in indexesOfIds(selectedIds.toTypedArray())) {
                    notifyItemChanged(idx)
                }
                selectedIds.clear()
            }
            selectedIds.add(itemId)
        } else {
            selectedIds.remove(itemId)
        }
        notifyItemChanged(position)
        selectionListener.onSelectionChanged(selectedIds, item)
    }

    override fun getItemCount() = items.size

    /**
     * Clear the current selection.
     */
    fun clearSelection() {
        selectionActive = false
        // The affected rows are looked up before the IDs are cleared. Afterwards there would be
        // nothing left to find.
        for (idx in indexesOfIds(selectedIds.toTypedArray())) {
            notifyItemChanged(idx)
        }
        selectedIds.clear()
    }

    /**
     * Get the selected items.
     *
     * @return The selected items list with items having the IDs that are in the set returned by
     * [selectedIds].
     */
    fun getSelectedItems() = itemsWithIds(selectedIds)

    /**
     * Bind the selection to the view.
     *
     * @param selectableViewHolder The [CheckableViewHolder] related to the item that should get bound to a view.
     * @param itemId The items id.
     * @param position The items position inside the [RecyclerView].
     * @param selSymbolView The optional [SelectableImageView] view that can be tapped to handle the
     * selection.
     */
    protected fun bindSelection(selectableViewHolder: CheckableViewHolder, itemId: Long, position: Int, selSymbolView: SelectableImageView?) {
        val selected = selectedIds.contains(itemId)
        val itemView = selectableViewHolder.itemView
        if (itemView is Checkable) {
            itemView.isChecked = selected
        }
        selectableViewHolder.setChecked(selected)
        selSymbolView?.setChecked(selected)
        selSymbolView?.setOnClickListener {
            val item = items[position]
            // A listener returning true takes over the tap, and the adapter then changes no
            // selection.
            if (!selectionListener.isSelectable(item)) {
                when (selectionMode) {
                    SelectionMode.LongCLickToSwitchSelectionMode -> toggleSelection(itemView, item, position)
                    SelectionMode.SingleClickSelect -> selectExclusive(itemView, item, position)
                }
            }
        }
        attachClickListener(itemView, itemId, position)
    }

    /**
     * Remove the items having one of the IDs provided in the given array.
     */
    fun removeByIds(ids: Array<Long>) {
        // remove from the end so the remaining indexes stay valid
        for (idx in indexesOfIds(ids).sortedDescending()) {
            items.removeAt(idx)
            notifyItemRemoved(idx)
        }
        // Removed IDs are also dropped from the selection. A null trigger item tells the listener
        // the change came from a removal.
        selectedIds.removeAll(ids.toList())
        selectionListener.onSelectionChanged(selectedIds, null)
    }

    /**
     * Allow or disallow selecting more than one item in [SelectionMode.SingleClickSelect] mode.
     */
    fun setMultiSelect(multiSelect: Boolean) {
        this.multiSelect = multiSelect
    }

    /**
     * Set the selection mode. [SelectionMode.SingleClickSelect] activates the selection right away.
     *
     * @param selMode The selection mode to use.
     */
    fun setSelectionMode(selMode: SelectionMode) {
        when (selMode) {
            // Switching back to LongCLickToSwitchSelectionMode leaves selectionActive as it was.
            SelectionMode.SingleClickSelect -> selectionActive = true
            else -> {
            }
        }
        selectionMode = selMode
    }
}
