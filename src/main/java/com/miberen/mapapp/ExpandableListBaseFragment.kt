/*
 * Shows an expandable list whose adapter a subclass builds, and keeps each group's collapsed state
 * and the scroll position in the activity's private preferences under the two keys given to the
 * constructor. onCreate must run first, because it sets the preferences that onCreateView and
 * onPause read. onCreateView builds the adapter on a background dispatcher, then on the main
 * thread installs it as payload, expands every group not stored as collapsed, calls initContent
 * and restores the scroll. onPause writes the collapsed group indexes and the first visible flat
 * position back. reloadAdapter rebuilds the adapter with the same expansion rule, and
 * findChildPosition maps a layer id to its flat row.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.core.content.edit
import app.util.PreferenceUtils
import com.miberen.mapapp.manager.DbLayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class ExpandableListBaseFragment(
    private val pkeyCollapsedGroups: String,
    private val pkeyScrollPosition: String
) :
    BaseMapFragment<ExpandableListAdapter>(),
    ExpandableListView.OnChildClickListener {

    lateinit var listView: ExpandableListView
    protected lateinit var tvEmpty: TextView

    protected var mapHost: MapHost? = null
        private set

    /**
     * Set in onCreate; because it is lateinit, onCreateView, onPause or reloadAdapter throw if
     * they run before it.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * Creates a new [ExpandableListAdapter] using the given [LayoutInflater]
     */
    abstract fun createAdapter(
        ctx: Context,
        inflater: LayoutInflater
    ): ExpandableListAdapter?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireActivity().run {
            setActivity(this)

            if (this is MapHost) {
                mapHost = this
            }

            preferences = this.getPreferences(Context.MODE_PRIVATE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(ResourceIdTable.expandableListFragment, container, false).apply {
            tvEmpty = findViewById(android.R.id.empty) as TextView

            listView = (findViewById(android.R.id.list) as ExpandableListView).also {
                it.setItemsCanFocus(false)
                it.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
            }

            val progressBar = findViewById<View>(R.id.progress)

            // Read on the main thread before the coroutine starts, so the stored set is the one in
            // place when the view is created.
            val collapsedGroups: Set<Int> =
                PreferenceUtils.getIntSet(preferences, pkeyCollapsedGroups)

            // The scope is not bound to the fragment's lifecycle, so the next line ends the work
            // when the fragment has no context at that point.
            CoroutineScope(Dispatchers.Main).launch {
                val ctx = this@ExpandableListBaseFragment.context ?: return@launch
                withContext(Dispatchers.Default) {
                    // Runs on Dispatchers.Default, so createAdapter must not touch views. If it
                    // returns null, nothing is installed and the progress bar stays visible.
                    createAdapter(ctx, inflater)
                }?.let { adapter ->
                    payload = adapter
                    listView.setAdapter(adapter)
                    listView.emptyView = tvEmpty

                    // For an empty adapter, the list only shows tvEmpty: no group is expanded,
                    // initContent is not called and no child click listener is set.
                    if (!adapter.isEmpty) {
                        // With 3 groups and a stored set of {1}, groups 0 and 2 are expanded and
                        // group 1 stays collapsed.
                        for (groupPosition in 0 until adapter.groupCount) {
                            if (!collapsedGroups.contains(groupPosition)) {
                                listView.expandGroup(groupPosition)
                            }
                        }

                        initContent()

                        listView.apply {
                            // The stored value is a flat position from onPause; offset 0 puts that
                            // row's top at the list's top.
                            setSelectionFromTop(
                                preferences.getInt(pkeyScrollPosition, 0),
                                0
                            )
                            setOnChildClickListener(this@ExpandableListBaseFragment)
                        }
                    }
                    progressBar.visibility = android.view.View.GONE
                }
            }
        }

    }

    override fun onPause() {
        // With no adapter yet, nothing is written, so the previously stored state is kept.
        payload?.let { adapter ->
            preferences.edit {
                val groupCount = adapter.groupCount
                val collapsedGroups = HashSet<Int>()
                // State is stored by group index, so if groups change order between sessions it
                // applies to whichever group then holds that index.
                for (i in 0 until groupCount) {
                    if (!listView.isGroupExpanded(i)) {
                        collapsedGroups.add(i)
                    }
                }
                PreferenceUtils.putIntSet(this, pkeyCollapsedGroups, collapsedGroups)
                putInt(pkeyScrollPosition, listView.firstVisiblePosition)
            }
        }

        super.onPause()
    }

    /**
     * Re-creates the adapter.
     */
    open fun reloadAdapter() {
        val ctx = context ?: return
        val act = activity ?: return

        // Unlike onCreateView, this calls createAdapter on the calling thread.
        createAdapter(ctx, act.layoutInflater)?.let { newAdapter ->
            payload = newAdapter
            listView.setAdapter(newAdapter)

            // expand all groups that are not stored as collapsed
            val collapsedGroups: Set<Int> = PreferenceUtils.getIntSet(preferences, pkeyCollapsedGroups)
            for (groupPosition in 0 until newAdapter.groupCount) {
                if (!collapsedGroups.contains(groupPosition)) {
                    listView.expandGroup(groupPosition)
                }
            }

            // Checked positions referred to the old adapter's rows.
            listView.clearChoices()
        }
    }

    /**
     * Find the child-position using the [DbLayerManager.LayerInfo] id
     */
    fun findChildPosition(layerId: Long?, groupAndIndexReuse: GroupAndIndex): Int {
        if (layerId == null) return -1

        val listAdapter = payload ?: return -1

        val groupCount = listAdapter.groupCount
        // Counts flat rows as the list shows them: every group header takes one row, and children
        // take rows only in expanded groups. For example, if group 0 is expanded with 2 children,
        // its header is row 0, its children are rows 1 and 2, and group 1's header is row 3.
        var flatPos = 0
        (0 until groupCount).forEach { groupPos ->
            flatPos++
            if (listView.isGroupExpanded(groupPos)) {
                val childrenCount = listAdapter.getChildrenCount(groupPos)
                (0 until childrenCount).forEach { childPos ->
                    val item = listAdapter.getChild(groupPos, childPos)
                    if (item is DbLayerManager.LayerInfo && item.layerId == layerId) {
                        groupAndIndexReuse.run {
                            // The caller's object is filled in place. index gets the same flat
                            // position that is returned, and children of collapsed groups are
                            // never found.
                            group = groupPos
                            index = flatPos
                        }
                        return flatPos
                    }
                    flatPos++
                }
            }
        }
        return -1
    }

    /**
     * Add a group to the provided containers if the given items are not null/empty.
     */
    protected fun addGroupIfNotEmpty(
        groupResId: Int, groupsList: ArrayList<Any>, childrensList: ArrayList<Any>,
        items: List<*>?
    ) {
        // Adds to both lists together, so the label at index i belongs with the child list at
        // index i.
        if (!items.isNullOrEmpty()) {
            groupsList.add(getString(groupResId))
            childrensList.add(items)
        }
    }

    /**
     * Add the builtin and custom layers. Custom layers will only be added if there are any.
     */
    protected open fun buildLayerGroups(
        builtInLayersLabel: String,
        layerInfosBuiltin: ArrayList<Any>, custom: List<*>?
    ): GroupedItems {
        val groups = ArrayList<Any>()
        val children = ArrayList<Any>()
        // The built-in group always sits at index 0, even when its list is empty. The custom group
        // is added at index 1 only when it has items.
        groups.add(builtInLayersLabel)
        children.add(layerInfosBuiltin)
        if (custom != null && !custom.isEmpty()) {
            groups.add(getString(R.string.customLayers))
            children.add(custom)
        }

        return GroupedItems(groups, children)
    }

    /**
     * Used to store the results from [ExpandableListBaseFragment.buildLayerGroups].
     */
    class GroupedItems(val groups: List<Any?>, val children: List<Any?>)

    class GroupAndIndex(
        var group: Int = 0,
        var index: Int = 0
    )
}
