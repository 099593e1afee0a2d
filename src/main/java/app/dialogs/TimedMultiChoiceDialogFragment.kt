/*
 * Shows a multi-choice list, optionally with a countdown that submits the current selection on its
 * own when it reaches zero. onCreateView reads the entries, return values, initial checks, title,
 * button text and timer settings from the arguments. When timed, it starts a main-thread handler
 * that ticks once per second. The confirm button and the timeout both call submitSelection, which
 * maps checked positions to return values. The result goes to the target fragment or the host
 * activity, whichever is a SelectionResultListener. Cancel stops the timer and sends nothing.
 */
package app.dialogs

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.R.string as StringIds
import com.miberen.mapapp.R.id as ViewIds
import com.miberen.mapapp.R.string as StringRes
import java.lang.ref.WeakReference

class TimedMultiChoiceDialogFragment : DialogFragment() {

    private lateinit var listView: ListView
    private lateinit var tvAutoCloseHint: TextView
    private var timer: TimerHandler? = null
    private var action: Int = 0
    private var timed: Boolean = false
    /**
     * Seconds left in the countdown. Each tick decrements it before checking it, so a start of 10
     * submits on the tenth tick.
     */
    var remainingSeconds: Int = 10
    private var autoCloseHintRes: Int = StringIds.autoCloseCountdown
    private var returnValues: IntArray? = null

    /**
     * Formats the hint resource with the remaining seconds as its argument.
     */
    private val autoCloseHint: String get() = getString(autoCloseHintRes, remainingSeconds)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Both the arguments and the "slct.arr" array are required, and a missing one throws while
        // the view is created.
        val args = arguments ?: throw IllegalStateException("No arguments set!")

        if (!args.containsKey("slct.arr")) {
            throw IllegalStateException("No selectables given!")
        }

        timed = args.getBoolean("timed", false)
        if (args.containsKey("startTime")) {
            remainingSeconds = args.getInt("startTime", remainingSeconds)
        }
        if (args.containsKey("autoCloseResId")) {
            autoCloseHintRes = args.getInt("autoCloseResId")
        }
        // This defaults to 0 when absent and is returned unchanged with the selection.
        action = args.getInt("action")

        val rootView = inflater.inflate(LayoutIds.dlgTimedMultiChoice, container, false)
        if (args.containsKey("title")) {
            val titleView: TextView = rootView.findViewById(ViewIds.title)
            titleView.text = args.getString("title")
        }
        listView = rootView.findViewById(ViewIds.listView)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        tvAutoCloseHint = rootView.findViewById(ViewIds.tvAutoCloseHint)
        if (timed) {
            tvAutoCloseHint.text = autoCloseHint
        } else tvAutoCloseHint.visibility = View.GONE

        val entries = args.getStringArray("slct.arr")!!

        if (args.containsKey("slct.retvals.arr")) {
            val retVals = args.getIntArray("slct.retvals.arr")
            // Return values must pair one to one with the entries; for example, 3 entries need
            // exactly 3 values, otherwise creation throws.
            if (retVals != null && retVals.size == entries.size) {
                returnValues = retVals
            } else throw IllegalArgumentException("return values not valid!")
        }

        listView.adapter = MultiChoiceAdapter(requireContext(), entries)

        if (args.containsKey("slct.states.arr")) {
            val initialCheckedStates = args.getBooleanArray("slct.states.arr")!!
            // Only the overlap of both arrays is applied; with 4 entries and 2 states, items 2 and
            // 3 stay unchecked.
            val checkedSetCount = entries.size.coerceAtMost(initialCheckedStates.size)
            for (idx in 0 until checkedSetCount) {
                listView.setItemChecked(idx, initialCheckedStates[idx])
            }
        } else {
            // Without initial states, every item starts checked.
            for (idx in entries.indices) {
                listView.setItemChecked(idx, true)
            }
        }
        // the first item is always checked
        listView.setItemChecked(0, true)

        val positiveButton: Button = rootView.findViewById(ViewIds.btPositive)
        positiveButton.text = if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(StringRes.confirm)
        positiveButton.setOnClickListener { onPositiveClick(it) }
        val cancelButton: Button = rootView.findViewById(ViewIds.btCancel)
        cancelButton.setOnClickListener { onCancelClick(it) }

        if (timed) {
            timer = TimerHandler(this)
            // The first tick arrives one second after creation. Message 0 is the only one used, so
            // removeMessages(0) cancels any pending tick.
            timer?.sendEmptyMessageDelayed(0, 1000)
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the timer here keeps a pending tick from submitting or dismissing after the
        // fragment is destroyed.
        stopTimer()
    }

    private fun onPositiveClick(v: View) {
        submitSelection()
        // The selection is sent before dismissing. The timer is stopped later in onDestroy.
        dismiss()
    }

    private fun onCancelClick(v: View) {
        stopTimer()
        dismiss()
    }

    private fun submitSelection() {
        // checkedItemPositions is keyed by list position and can hold false entries for unchecked
        // rows, so only true values are collected.
        val ret = listView.checkedItemPositions
        val checkedIds = ArrayList<Int>()
        for (idx in 0 until ret.size()) {
            val currentIdx = ret.keyAt(idx)
            if (ret.valueAt(idx)) checkedIds.add(currentIdx)
        }

        // Each checked position is mapped through returnValues when they are given. For example,
        // checked positions 0 and 2 with values [7, 8, 9] give [7, 9], and without values give [0,
        // 2].
        val returnValuesArr = IntArray(checkedIds.size) { idx ->
            val returnValues = returnValues
            if (returnValues == null) {
                return@IntArray checkedIds[idx]
            }

            return@IntArray returnValues[checkedIds[idx]]
        }

        val target = targetFragment
        // A listener target fragment takes priority, and the activity is used only otherwise.
        if (target != null && target is SelectionResultListener) {
            target.onItemsSelected(action, returnValuesArr)
        } else {
            val host = activity
            if (host is SelectionResultListener) {
                host.onItemsSelected(action, returnValuesArr)
            }
        }
    }

    private fun stopTimer() {
        timer?.let {
            // The flag makes any tick still being delivered return early, and removeMessages drops
            // the queued one.
            it.stopped = true
            it.removeMessages(0)
        }
    }

    // counts down once per second and submits the current selection when the time is up
    private class TimerHandler(dlg: TimedMultiChoiceDialogFragment) : Handler(Looper.getMainLooper()) {

        /**
         * Held weakly, so a queued message does not keep a destroyed dialog in memory.
         */
        private val dialogRef = WeakReference(dlg)
        var stopped: Boolean = false

        override fun handleMessage(msg: Message) {
            if (stopped) return
            dialogRef.get()?.let { dlg ->
                dlg.remainingSeconds--
                if (dlg.remainingSeconds <= 0) {
                    // At zero no further tick is queued, the selection is sent as if confirmed,
                    // and the dialog closes.
                    removeMessages(0)
                    dlg.submitSelection()
                    dlg.dismiss()
                    return
                }
                val hint = dlg.tvAutoCloseHint
                hint.text = dlg.autoCloseHint
                // Each tick queues the next one, so the countdown goes on only while ticks keep
                // arriving.
                sendEmptyMessageDelayed(0, 1000)
            }
        }
    }

    /**
     * Resource id -1 is passed because getView inflates its own row layout and never uses the base
     * adapter's.
     */
    private class MultiChoiceAdapter(ctx: Context, items: Array<String>) : ArrayAdapter<String>(ctx, -1, items) {

        private val inflater = LayoutInflater.from(ctx)

        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            val convView: View
            val holder: ViewHolder
            // A recycled row brings its holder in the tag, so only new rows are inflated and
            // tagged.
            if (view == null) {
                convView = inflater.inflate(LayoutIds.multiChoiceListItem, parent, false)
                holder = ViewHolder()
                // The row's check box is found by the platform text1 id.
                holder.checkBox = convView.findViewById(android.R.id.text1)
                convView.tag = holder
            } else {
                convView = view
                holder = convView.tag as ViewHolder
            }
            val car = getItem(i)
            car?.let {
                holder.checkBox.text = car
            }
            return convView
        }

        private class ViewHolder {
            lateinit var checkBox: CheckBox
        }
    }

    companion object
}
