/*
 * Builds an AlertDialog where the user gives a track its name, activity, description and optional
 * folder. onCreateDialog fills it from TrackDatabase: activity suggestions, a folder spinner shown
 * only when folders exist, and a default name taken from the newest track time. The positive
 * button and the IME Done action on the description both call saveTrack. saveTrack passes the
 * values to a host activity that implements WayPointSelectionListener and dismisses the dialog;
 * otherwise it shows an error toast. A discard button calls onSelectionCancelled unless the
 * "hide_dscrd_bt" argument is true.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment

import com.miberen.mapapp.model.NamedItem
import com.miberen.mapapp.ui.MapItemAdapter
import com.miberen.mapapp.R
import com.miberen.mapapp.R as CoreR
import app.db.TrackDatabase
import app.util.DateFormatter
import app.util.IntListCodec
import app.util.AppLog as Logger

/**
 * Dialog to provide name and description of a track.
 */
class SaveTrackDialogFragment : DialogFragment(), TextView.OnEditorActionListener {

    private lateinit var etName: EditText
    private lateinit var actvAct: AutoCompleteTextView
    private lateinit var etDesc: EditText

    private lateinit var spFolder: AppCompatSpinner
    private lateinit var folderGroup: View

    /**
     * Stays -1 when no folder is selected, including when there are no folders and the spinner is
     * not shown. Otherwise it holds the id the adapter reports for the selected item.
     */
    private var selectedFolderId: Long = -1

    /**
     * Formats the MAX aggregate track time when it is positive. A result of 0 or less, or any
     * exception (which is logged), falls back to DateFormatter.now().
     */
    private fun getDefaultTrackName(trackMan: TrackDatabase): String {
        return try {
            val latest: Long = trackMan.aggregateTrackTime(IntListCodec.MinMax.MAX)
            if (latest > 0)
                DateFormatter.formatDate(latest) else DateFormatter.now()
        } catch (e: Exception) {
            Logger.logException(e)
            DateFormatter.now()
        }
    }

    private fun saveTrack() {
        val la = activity
        // Only a host implementing WayPointSelectionListener receives the entered values. Any
        // other host gets an error toast and no save.
        if (la is WayPointSelectionListener) {
            val name = etName.text.toString()
            val activity = actvAct.text.toString()
            val desc = etDesc.text.toString()
            la.onTrackSaved(name, activity, desc, selectedFolderId)
            dialog?.dismiss()
            return
        }
        Toast.makeText(activity, CoreR.string.error, Toast.LENGTH_LONG).show()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val b = AlertDialog.Builder(activity)

        val inflater = activity.layoutInflater
        val view = inflater.inflate(R.layout.dlg_save_track, null)
        etName = view.findViewById(R.id.et_name)
        actvAct = view.findViewById(R.id.actv_activity)
        etDesc = view.findViewById(R.id.et_desc)
        // Lets the keyboard's Done action on the description save directly, through
        // onEditorAction.
        etDesc.setOnEditorActionListener(this)

        val ctx = requireContext()
        val trackMan = TrackDatabase.getOrCreate(ctx)
        val activities = trackMan.getActivities()
        // Suggestions are attached only when the database returns at least one activity.
        if (activities.isNotEmpty()) {
            val adapter = ArrayAdapter<String>(ctx, android.R.layout.simple_dropdown_item_1line, activities)
            actvAct.setAdapter(adapter)
        }

        spFolder = view.findViewById(R.id.sp_folder)
        folderGroup = view.findViewById(R.id.folder_group)

        val folders = NamedItem.buildItemList(trackMan)
        // The folder group is made visible and the selection listener installed only when
        // buildItemList yields folders.
        if (folders.isNotEmpty()) {
            spFolder.adapter = MapItemAdapter(ctx, folders, android.R.layout.simple_spinner_item)
            spFolder.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, p1: View?, pos: Int, id: Long) {
                    selectedFolderId = id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}

            }
            folderGroup.visibility = View.VISIBLE
        }

        val defaultName = getDefaultTrackName(trackMan)

        etName.setText(defaultName)
        // Selecting the default name lets typing replace it at once.
        etName.selectAll()
        etName.requestFocus()

        b.setView(view)
        b.setPositiveButton(R.string.save) { _, _ ->
            saveTrack()
        }

        val args = arguments
        // The discard button is added when there are no arguments or the flag is false.
        if (args == null || !args.getBoolean("hide_dscrd_bt", false)) {
            b.setNegativeButton(R.string.discard) { _, _ ->
                if (activity is WayPointSelectionListener) {
                    activity.onSelectionCancelled()
                }
            }
        }
        return b.create()
    }

    /**
     * Only IME_ACTION_DONE is consumed. Any other action returns false so the system handles it.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveTrack()
            return true
        }
        return false
    }

    companion object

}
