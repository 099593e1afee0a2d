/*
 * Shows a grouped, fully expanded list inside an AlertDialog and reports the picked entries to the
 * host activity through a callback interface. The caller supplies a Parcelable Groups object plus
 * optional settings as fragment arguments. onCreateDialog reads them, builds the adapter from the
 * group names and child labels, and wires up click handling. In single-choice mode a child click
 * returns that child's RetValue at once and dismisses the dialog. In multi-choice mode clicks
 * toggle entries in a set of group/child positions, and the OK button, enabled once enough rows
 * are checked, returns all of them. Groups keeps labels and return values in parallel lists
 * indexed by group and child position, and parcels them as a Bundle plus an ordered key list.
 */
package com.miberen.mapapp.dlg

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.fragment.app.DialogFragment
import app.util.AppLog
import app.util.DeviceUtils
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds

class ExpandableListViewDialogFragment : DialogFragment() {

    /**
     * Created in createListView; onCreateDialog reads its group count to expand every group.
     */
    private var adapter: GroupedListAdapter? = null

    /**
     * Read from the "groups" argument; stays null when the fragment has no arguments, which leaves
     * the adapter with zero groups.
     */
    private var groups: Groups? = null
    /**
     * Code passed back unchanged to both callback methods, so the host can tell which request a
     * result answers.
     */
    private var action: Int = 0
    /**
     * Optional Intent from the arguments, handed back to the callback as given.
     */
    private var returnData: Intent? = null
    private var multiSelect: Boolean = false
    private lateinit var listview: ExpandableListView
    private lateinit var dialog: AlertDialog
    /**
     * Assigned only in the dialog's show listener, so the multi-select click handler depends on
     * the dialog having been shown before any click.
     */
    private lateinit var okButton: Button
    /**
     * Set together with groupBackgroundColor by setGroupBackgroundColor; the color is applied to
     * group header views only when this flag is true.
     */
    private var hasGroupBackground = false
    @ColorInt
    private var groupBackgroundColor = 0
    /**
     * Number of checked rows needed before OK is enabled in multi-select mode; with 2, the first
     * check leaves OK disabled and the second enables it.
     */
    private var minSelections = 1
    /**
     * Group/child pairs picked in multi-select mode; being a HashSet, it holds each pair once and
     * returns values in no particular order.
     */
    private val selectedItems = HashSet<GroupAndChildPosition>()

    /**
     * Creates the adapter before inflating the list, so groups must already be read from the
     * arguments, because the adapter copies the group names and child lists when it is
     * constructed.
     */
    private fun createListView(inflater: LayoutInflater): ExpandableListView {
        adapter = GroupedListAdapter(inflater)
        @Suppress("CAST_NEVER_SUCCEEDS")
        val lv = inflater.inflate(ResourceIdTable.expandableListView, null)
                as ExpandableListView
        lv.setItemsCanFocus(false)
        // Single choice is the default; onCreateDialog switches to multiple choice afterwards when
        // multiSelect is set.
        lv.choiceMode = ExpandableListView.CHOICE_MODE_SINGLE
        lv.setAdapter(adapter)
        return lv
    }

    private fun setGroupBackgroundColor(@ColorInt color: Int) {
        hasGroupBackground = true
        groupBackgroundColor = color
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = this.arguments
        // The required "groups" key is checked only when an argument bundle exists; with no
        // arguments the dialog opens empty.
        if (args != null) {
            if (!args.containsKey("groups")) {
                throw IllegalArgumentException("No groups given!")
            }
        }

        var title: String? = null
        var positiveBtnStr = this.getString(android.R.string.ok)

        if (args != null) {
            if (args.containsKey("returnData"))
                returnData = args.getParcelable("returnData")
            if (args.containsKey("multislct"))
                multiSelect = args.getBoolean("multislct")
            if (args.containsKey("minsels"))
                minSelections = args.getInt("minsels")
            if (args.containsKey("grp0_bg_colot")) {
                setGroupBackgroundColor(args.getInt("grp0_bg_colot"))
            }
            if (args.containsKey("action"))
                action = args.getInt("action")
            if (args.containsKey("title"))
                title = args.getString("title")
            if (args.containsKey("bt.pos.txt")) {
                // A null string stored under the key falls back to the platform OK text.
                positiveBtnStr = args.getString("bt.pos.txt") ?:
                        this.getString(android.R.string.ok)
            }
            groups = args.getParcelable("groups")
        }

        val hostActivity = requireActivity()
        listview = createListView(hostActivity.layoutInflater)

        // the dialog's layout
        val builder = AlertDialog.Builder(hostActivity)
        builder.setView(listview)
        if (title != null)
            builder.setTitle(title)

        // Expands every group so all children are visible without tapping the headers.
        var groupIndex = 0
        val count = adapter!!.groupCount
        while (groupIndex < count) {
            listview.expandGroup(groupIndex)
            groupIndex++
        }

        listview.setOnChildClickListener { _, v, groupPos, childPos, _ ->
            if (multiSelect) {
                // add new value to selected ones or remove it, if already
                // selected.
                val pos = listview.getPositionForView(v)
                // Toggles the row: a checked row becomes unchecked and vice versa.
                val checked = !listview.isItemChecked(pos)

                // Data class equality lets remove find a pair that was added by an earlier click.
                val selTmp = GroupAndChildPosition(groupPos, childPos)

                if (checked) {
                    selectedItems.add(selTmp)
                } else {
                    selectedItems.remove(selTmp)
                }

                listview.setItemChecked(pos, checked)

                // the button has to be enabled any minimum count of values is
                // selected
                okButton.isEnabled = listview.checkedItemCount >= minSelections
            } else {
                // The result goes to the current activity only if DeviceUtils.isUsable accepts it
                // and it implements the callback; the dialog is dismissed in every case.
                val currentActivity = activity
                if (DeviceUtils.isUsable(currentActivity)) {
                    if (currentActivity is ExpandableListViewDialogFragmentCallback) {

                        val retValList = groups?.getRetValueLists()
                        // Return values are indexed like the labels, so the clicked child's group
                        // and child positions select its RetValue; getRetValueLists returns data
                        // only because the adapter already built the lists through getGroupNames.
                        val retVal = retValList?.get(groupPos)?.get(childPos)
                        if (retVal != null) {
                            currentActivity.onValueSelected(action, retVal, returnData)
                        } else {
                            AppLog.logDebug("retVal is null !!")
                        }
                    }
                }
                // as there's only one selection possible, the dialog can be
                // closed immediately after a selection has been made.
                dialog?.dismiss()
            }
            // Returning true marks the click as handled.
            true
        }

        // when using multi-choice..
        if (multiSelect) {
            // Overrides the single-choice mode set in createListView, so several rows can stay
            // checked.
            listview.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE

            // ..we need the positive button (OK)
            builder.setPositiveButton(positiveBtnStr) { _, _ ->
                if (hostActivity is ExpandableListViewDialogFragmentCallback) {
                    // get all values that have to be returned first
                    if (selectedItems.isNotEmpty()) {
                        // Each stored position is mapped to its RetValue and positions without a
                        // value are skipped, so the array can be shorter than the selection; with
                        // an empty selection the callback is not called, though the button still
                        // closes the dialog.
                        val result = ArrayList<RetValue>()
                        for (pos in selectedItems) {
                            val retValList = groups?.getRetValueLists()
                            val retVal = retValList?.get( pos.group)?.get(pos.child)
                            if (retVal != null) {
                                result.add(retVal)
                            }
                        }

                        hostActivity.onValuesSelected(action, result.toTypedArray(), returnData)
                    }
                }
            }
        }
        // Cancel has no listener, so it closes the dialog without calling back.
        builder.setNegativeButton(android.R.string.cancel, null)

        dialog = builder.create()
        // closing the dialog without selection canceles the operation
        dialog.setCanceledOnTouchOutside(true)
        // The positive button exists only once the dialog is shown, so it is fetched here and
        // given its initial enabled state from the current checked count.
        dialog.setOnShowListener { okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE); okButton.isEnabled = listview.checkedItemCount >= minSelections }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs after onCreateDialog, so the lateinit dialog is already assigned by the time it is
        // used here.
        val ret = super.onCreateView(inflater, container, savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        return ret
    }

    /**
     * Inner class, so it can read multiSelect and the group background fields; group and child ids
     * are simply their positions.
     */
    inner class GroupedListAdapter(private val inflater: LayoutInflater) :
        BaseExpandableListAdapter() {

        /**
         * Copied once when the adapter is created; later changes to groups are not seen.
         */
        private val groupNames: List<String>? = groups?.getGroupNames()
        private val childLists: List<List<String>>? = groups?.getChildLists()

        override fun getChild(groupPosition: Int, childPosition: Int): String {
            return childLists!![groupPosition][childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var view: View
            val holder: ViewHolderChild


            // Inflates a new row only when none is recycled; the row layout follows multiSelect,
            // and the holder stored in the tag saves the text view lookup on reuse.
            if (convertView == null) {
                view = inflater.inflate(
                    when (multiSelect) {
                        true -> ResourceIdTable.listItemMultipleChoice
                        false -> ResourceIdTable.listItemSingleChoice
                    }, parent, false
                )

                holder = ViewHolderChild()

                @Suppress("CAST_NEVER_SUCCEEDS")
                holder.label = view.findViewById<View>(android.R.id.text1) as TextView

                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolderChild
            }

            val s = childLists!![groupPosition][childPosition]
            holder.label!!.text = s
            return view
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return childLists!![groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groupNames!![groupPosition]
        }

        override fun getGroupCount(): Int {
            // Zero when no Groups were given, which keeps the list empty.
            return groupNames?.size ?: 0
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var view: View
            val holder: ViewHolderGroup
            val gname = getGroup(groupPosition).toString()
            if (convertView == null) {
                view = inflater.inflate(ResourceIdTable.listGroupItem, parent, false)

                // The background is set only on newly inflated headers; recycled headers already
                // carry it.
                if (hasGroupBackground)
                    view.setBackgroundColor(groupBackgroundColor)

                holder = ViewHolderGroup(view)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolderGroup
            }
            holder.label!!.text = gname
            return view
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

    /**
     * Implemented by the host activity: onValueSelected serves single choice and onValuesSelected
     * serves multi-choice.
     */
    interface ExpandableListViewDialogFragmentCallback {
        fun onValueSelected(action: Int, value: RetValue, returnData: Intent?)

        fun onValuesSelected(action: Int, values: Array<RetValue>, returnData: Intent?)
    }

    /**
     * Holds the group and child position of a selected item.
     */
    private data class GroupAndChildPosition(val group: Int, val child: Int)

    /**
     * A helper class to get a view cached.
     */
    private class ViewHolderGroup internal constructor(view: View) {
        val label: TextView? = view.findViewById(ResourceIds.groupLabel)
    }

    /**
     * A helper class to get a view cached.
     */
    private class ViewHolderChild {
        var label: TextView? = null
    }

    /**
     * Base for values returned through the callback; subclasses must be Parcelable so they can be
     * stored in the Bundle that Groups writes.
     */
    @Suppress("unused")
    abstract class RetValue : Parcelable

    class RetValueString : RetValue {
        val stringValue: String

        constructor(stringValue: String) {
            this.stringValue = stringValue
        }

        /**
         * Reads back the single string that writeToParcel wrote.
         */
        private constructor(parcel: Parcel) {
            stringValue = parcel.readString()!!
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(stringValue)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RetValueString> {
                override fun createFromParcel(parcel: Parcel): RetValueString {
                    return RetValueString(parcel)
                }

                override fun newArray(size: Int): Array<RetValueString?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    class RetValueInt : RetValue {
        val intValue: Int

        constructor(intValue: Int) {
            this.intValue = intValue
        }

        /**
         * Reads back the single int that writeToParcel wrote.
         */
        private constructor(parcel: Parcel) {
            intValue = parcel.readInt()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(intValue)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RetValueInt> {
                override fun createFromParcel(parcel: Parcel): RetValueInt {
                    return RetValueInt(parcel)
                }

                override fun newArray(size: Int): Array<RetValueInt?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    class Groups : Parcelable {
        /**
         * Both maps are keyed by group name and keep insertion order, which fixes each group's
         * position.
         */
        private val childrenMap = LinkedHashMap<String, ArrayList<String>>()
        private val retValuesMap = LinkedHashMap<String, ArrayList<RetValue>?>()

        /**
         * Positional lists derived from the maps on first access and cached afterwards.
         */
        private var groupNames: ArrayList<String>? = null

        private var childLists: ArrayList<ArrayList<String>>? = null

        private var retValueLists: ArrayList<ArrayList<RetValue>?>? = null

        constructor()

        /**
         * Fills the three lists only once, guarded by groupNames, so groups put after this call do
         * not show up; putting A and then B gives groupNames [A, B], with the matching lists at
         * the same indexes.
         */
        private fun buildLists() {
            if (groupNames == null) {
                val entryCount = childrenMap.entries.size
                groupNames = ArrayList(entryCount)
                childLists = ArrayList(entryCount)
                retValueLists = ArrayList(entryCount)

                val entries = childrenMap.entries
                var index = 0
                for ((key, value) in entries) {
                    groupNames!!.add(index, key)
                    childLists!!.add(index, value)
                    // This entry may be null when the parcel held no return values for the group.
                    retValueLists!!.add(index, retValuesMap[key])
                    index++
                }
            }
        }

        /**
         * Bundle key for a group's return values; "Fruit" becomes "Fruit_retvals".
         */
        private fun retValuesKey(group: String): String {
            return group + "_retvals"
        }

        fun putGroup(
            groupName: String,
            children: ArrayList<String>,
            retValues: ArrayList<RetValue>
        ) {
            // Putting an existing name again replaces its lists but keeps its original position.
            childrenMap[groupName] = children
            retValuesMap[groupName] = retValues
        }

        fun getChildLists(): List<List<String>>? {
            buildLists()
            return childLists
        }

        fun getGroupNames(): List<String>? {
            buildLists()
            return groupNames
        }

        /**
         * Does not call buildLists, so it returns null until getGroupNames or getChildLists has
         * run.
         */
        fun getRetValueLists(): ArrayList<ArrayList<RetValue>?>? {
            return retValueLists
        }

        private constructor(parcel: Parcel) {
            val b = parcel.readBundle(Groups::class.java.classLoader)
            // The key list restores group order, which the Bundle does not keep; it is read after
            // the Bundle, matching the order writeToParcel uses.
            val groupKeys = parcel.createStringArrayList()
            if (b != null && groupKeys != null) {
                for (key in groupKeys) {
                    val stringList = b.getStringArrayList(key)
                    // Groups with no string list in the Bundle are dropped.
                    if (stringList != null) {
                        childrenMap[key] = stringList
                        retValuesMap[key] = b.getParcelableArrayList(retValuesKey(key))
                    }
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            val b = Bundle()
            // Each group stores its labels under its name and its return values under the derived
            // key.
            for ((key, value) in childrenMap) {
                b.putStringArrayList(key, value)
                val retVals = retValuesKey(key)
                b.putParcelableArrayList(retVals, retValuesMap[key])
            }

            dest.writeBundle(b)
            dest.writeStringList(childrenMap.keys.toList())
        }

        companion object {
            @Suppress("unused")
            @JvmField
            val CREATOR: Parcelable.Creator<Groups> = object : Parcelable.Creator<Groups> {
                override fun createFromParcel(source: Parcel): Groups {
                    return Groups(source)
                }

                override fun newArray(size: Int): Array<Groups?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Some kind of simple helper to convert a map with string as keys
             * and value to the corresponding native implementation
             * [Groups]
             *
             * @param data A map with the strings as keys for the groups and
             * their corresponding lists of child items
             * @return The new [Groups] instance containing all the data.
             */
            fun fromMap(data: Map<String, List<String>>): Groups {
                // Each child string also becomes its own return value, so {"A": ["x", "y"]} gives
                // group A with labels x and y and values RetValueString("x") and
                // RetValueString("y").
                val groups = Groups()
                for ((key, value) in data) {
                    val values = ArrayList<RetValue>()
                    for (str in value) {
                        values.add(RetValueString(str))
                    }
                    groups.putGroup(key, ArrayList(value), values)
                }
                return groups
            }
        }
    }

    companion object

}
