package app.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.json.JSONObject

/**
 * Shows the entries of a JSON object, one "name: value" line each (the WMS wizard's layer and request info).
 */
class Rounding : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val jo = JSONObject(requireArguments().getString(KEY_JSON) ?: "{}")
        val text = buildString {
            for (key in jo.keys()) append(key).append(": ").append(jo.opt(key)).append('\n')
        }
        return AlertDialog.Builder(requireContext())
            .setMessage(text.trimEnd())
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        private const val KEY_JSON = "json"

        fun newInstance(jo: JSONObject): Bundle = Bundle().apply { putString(KEY_JSON, jo.toString()) }
    }
}
