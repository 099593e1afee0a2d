/*
 * Shows a checkable list of the strings in "slct.arr". On OK it turns the checked positions into
 * an int array and passes it, with the action code, to a ChoiceResultListener. The optional
 * "slct.retvals.arr" maps each position to a caller-chosen value. returnValues and action are set
 * while the dialog is built and read in onPositiveClick.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R.string as CommonStrings

/**
 * Dialog for allowing the user to make multiple choices from a list of items.
 *
 * If targetFragment or respective activity implement interface ChoiceResultListener
 * the API can be used.
 */
class MultiChoiceDialogFragment : DialogFragment() {

    /**
     * When set, its length equals the item count, and entry i is reported in place of position i.
     */
    private var returnValues: IntArray? = null
    private var action: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments or a missing "slct.arr" key throw before anything is built.
        val args = arguments ?: throw IllegalStateException("No arguments set!")
        if (!args.containsKey("slct.arr")) {
            throw IllegalStateException("No selectables given!")
        }
        action = args.getInt("action")
        val builder = AlertDialog.Builder(activity)
        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"))
        }
        val items = args.getStringArray("slct.arr")
        if (args.containsKey("slct.retvals.arr")) {
            val retVals = args.getIntArray("slct.retvals.arr")
            // A null return-value array, or one whose length differs from the items, throws.
            if (retVals != null && retVals.size == items!!.size) {
                returnValues = retVals
            } else {
                throw IllegalArgumentException("return values not valid!")
            }
        }
        val checkedStates = BooleanArray(items!!.size)
        // A states array shorter than the items leaves the rest unchecked, and extra entries are
        // ignored. For example, 3 items with states [true] give [true, false, false]. With no
        // states array, every item starts checked.
        if (args.containsKey("slct.states.arr")) {
            val states = args.getBooleanArray("slct.states.arr")!!
            val len = items.size.coerceAtMost(states.size)
            for (i in 0 until len) {
                checkedStates[i] = states[i]
            }
        } else {
            for (i in 0 until items.size) {
                checkedStates[i] = true
            }
        }
        builder.setMultiChoiceItems(items, checkedStates, ::onItemChecked)

        val posBtTxt = if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(CommonStrings.ok)
        builder.setPositiveButton(posBtTxt, ::onPositiveClick)
        // Cancel has no listener, so no result is delivered.
        builder.setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }

    private fun onItemChecked(dialog: DialogInterface, which: Int, isChecked: Boolean) {
    }

    private fun onPositiveClick(dialog: DialogInterface, which: Int) {
        val lv = (dialog as AlertDialog).listView
        // The sparse array can hold false entries for items that were unchecked, so only true
        // values are kept. Keys come in ascending order, so the result follows list order.
        val cpos = lv.checkedItemPositions
        val checked = ArrayList<Int>().also {
            for (i in 0 until cpos.size()) {
                if (cpos.valueAt(i)) {
                    it.add(cpos.keyAt(i))
                }
            }
        }

        // Example: with return values [10, 20, 30] and positions 0 and 2 checked, the result is
        // [10, 30]. Without return values it is [0, 2].
        val res = IntArray(checked.size).also {
            for (i in it.indices) {
                returnValues?.let { retVals ->
                    it[i] = retVals[checked[i]]
                } ?: it.set(i, checked[i])
            }
        }

        // The target fragment takes precedence. The activity is asked only when there is no
        // listening target, and if neither listens the result is dropped.
        val parent = targetFragment
        if (parent != null && parent is ChoiceResultListener) {
            parent.onChoiceResult(action, res)
        } else {
            val activity = activity
            if (activity is ChoiceResultListener) {
                activity.onChoiceResult(action, res)
            }
        }
    }

    companion object {
        /**
         * Linear scan that returns false for a null array.
         */
        fun contains(arr: IntArray?, lookup: Int): Boolean {
            if (arr == null) {
                return false
            }
            for (i in arr) {
                if (i == lookup) return true
            }
            return false
        }

    }
}
