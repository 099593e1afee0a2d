package app.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import app.db.TrackDatabase
import com.miberen.mapapp.R

/**
 * Edits a track's name, description and activity (argument `track_id`; `fcsd` is the field to focus: 0 name,
 * 1 description, 2 activity). OK stores them in the track database and hands them to the target fragment, if any,
 * as the extras `name`, `desc` and `activity` of a `RESULT_OK`.
 */
class TrackOptionsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = requireArguments()
        val trackId = args.getLong("track_id")
        val db = TrackDatabase.getInstance(ctx)
        val info = db.getTrackInfo(trackId)
        val fields = listOf(
            R.string.name to info?.getName(),
            R.string.description to info?.note,
            R.string.activity to info?.activity
        ).map { (hint, text) -> EditText(ctx).apply { setHint(hint); setText(text) } }
        val panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            fields.forEach { addView(it) }
        }
        fields.getOrNull(args.getInt("fcsd"))?.requestFocus()

        return AlertDialog.Builder(ctx)
            .setTitle(R.string.edit)
            .setView(panel)
            .setPositiveButton(R.string.ok) { _, _ ->
                val (name, desc, activity) = fields.map { it.text.toString().trim() }
                db.updateTrackValues(trackId, ContentValues().apply {
                    put("name", name)
                    put("desc", desc)
                    put("activity", activity)
                })
                val result = Intent().putExtra("name", name).putExtra("desc", desc).putExtra("activity", activity)
                @Suppress("DEPRECATION")
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, result)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
