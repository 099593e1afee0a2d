package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment

/**
 * Base fragment for a list with multiple checkable items and an action mode for the checked items.
 */
abstract class BaseCheckListFragment protected constructor(
    @LayoutRes private val layoutResId: Int,
    emptyTextRes: Int
) : Fragment(), AdapterView.OnItemClickListener {

    /**
     * The text to be shown if the list is empty.
     */
    protected var emptyTextRes: Int = emptyTextRes

    /**
     * The text for an empty list as given to the constructor.
     */
    protected val defaultEmptyTextRes: Int = emptyTextRes

    protected val choiceEnabled = true

    /**
     * Should the selections be restored after a screen-rotation / pause / resume?
     */
    var restoreOnResume = true

    /**
     * The list view.
     */
    lateinit var listView: ListView
    /**
     * The TextView to be shown if the list view is empty.
     */
    lateinit var tvEmpty: TextView
    /**
     * The state of the checked positions before pausing.
     */
    private var checkedPositions: IntArray? = null
    /**
     * The ad banner.
     */
    private var adBanner: BaseAdProvider? = null

    /**
     * An action mode will be used when items are selected.
     */
    protected var actionMode: ActionMode? = null

    /**
     * Should the action mode be finished when the view is destroyed?
     */
    protected val finishOnDestroy = false

    /**
     * Inflates the layout, which must contain views with the ids android.R.id.list and
     * android.R.id.empty. Ads are added only for non-premium users, and only if the layout has the
     * ad container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(layoutResId, container, false)
        listView = v.findViewById(android.R.id.list)
        listView.onItemClickListener = this
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        // The empty view shows whatever emptyTextRes holds when the view is created. Changing it
        // later does not update a view that already exists.
        tvEmpty = v.findViewById(android.R.id.empty)
        tvEmpty.setText(emptyTextRes)
        listView.emptyView = tvEmpty

        activity?.let { act ->
            val app = act.application
            if (!AppHelper.isPremium(app)) {
                val ctx = act.applicationContext
                adBanner = MapAppSpecificsProvider.get(ctx).createUpdater(ctx)
                adBanner?.let {
                    val adContainer = v.findViewById<LinearLayout>(ResourceIds.adContainer)
                    if (adContainer != null) {
                        // Without a container the banner object is still created, so onDestroyView
                        // still destroys it.
                        it.loadBanner(act, adContainer, null)
                    }
                }
            }
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (finishOnDestroy) {
            finishActionMode()
        }

        // The banner is destroyed only while an activity is attached. If the fragment is already
        // detached, this step is skipped.
        adBanner?.let { activity?.let { act -> it.destroyBanner(act) } }
    }

    protected fun finishActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    /**
     * Keeps the action mode in step with the selection. Any checked item starts the mode if none
     * is running, and the title shows the count. No checked items finishes it. The host activity
     * must be an AppCompatActivity, or the cast throws.
     */
    protected open fun updateActionMode() {
        val ids = getCheckedItemIds2()
        if (ids.isNotEmpty()) {
            if (actionMode == null) {
                val act = activity as AppCompatActivity
                actionMode = act.startSupportActionMode(createActionModeCallback())
            }
            actionMode?.let {
                it.title = ids.size.toString()
                it.invalidate()
            }
        } else if (ids.isEmpty()) {
            finishActionMode()
        }
    }

    /**
     * ListView returns an empty array here unless the adapter has stable ids. With unstable ids
     * the action mode therefore never starts.
     */
    fun getCheckedItemIds2(): LongArray = listView.checkedItemIds

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Keeps the positions only until onResume applies them. The list is not filled yet at this
        // point.
        savedInstanceState?.let {
            it.apply {
                if (containsKey(STATE_KEY_CHECKED_POS)) {
                    checkedPositions = getIntArray(STATE_KEY_CHECKED_POS)
                }
            }
        }
    }

    /**
     * Saved positions are re-checked once and then dropped, so a later resume does not apply them
     * again. With nothing saved, updateActionMode still runs to match the current selection.
     */
    override fun onResume() {
        super.onResume()

        if (restoreOnResume) {
            checkedPositions?.let {
                for (pos in it) {
                    listView.setItemChecked(pos, true)
                }
                if (it.isNotEmpty()) {
                    updateActionMode()
                }
                checkedPositions = null
            } ?: updateActionMode()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The SparseBooleanArray also holds false entries for unchecked positions, so only true
        // values are kept. Example: {2:true, 5:false, 7:true} is saved as [2, 7].
        val checked = listView.checkedItemPositions
        val size = checked.size()

        if (size > 0) {
            val tmp = ArrayList<Int>()
            for (pos in 0 until size) {
                if (checked.valueAt(pos)) {
                    tmp.add(checked.keyAt(pos))
                }
            }
            outState.putIntArray(STATE_KEY_CHECKED_POS, tmp.toIntArray())
        } else {
            // Removing the key when nothing is checked stops an earlier array from being restored.
            outState.remove(STATE_KEY_CHECKED_POS)
        }
    }

    abstract fun createActionModeCallback(): ActionMode.Callback

    /**
     * Base class for the action mode of this fragment.
     */
    abstract inner class ActionModeCallback(protected val items: List<Int>? = null) :
        ActionMode.Callback {

        /**
         * Ending the mode unchecks every row. Clearing actionMode lets the next check start a new
         * mode.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            val count = listView.count
            for (pos in 0 until count) {
                listView.setItemChecked(pos, false)
            }
            actionMode = null
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Without menu ids there is nothing to toggle. Returning false reports the menu as
            // unchanged.
            val items = this.items ?: return false

            // these items are only enabled if exactly one item is checked
            val state = listView.checkedItemIds.size == 1
            for (resId in items) {
                menu.findItem(resId)?.isEnabled = state
            }
            return true
        }
    }

    companion object {

        /** The key to save/restore checked positions.  */
        private const val STATE_KEY_CHECKED_POS = "bkey.checked.pos"
    }
}
