package app.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Lists the raw attributes of a search hit (arg "stringMap", a HashMap of key to value), one "key: value" a line.
 */
class MapTagsFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val tags = requireArguments().getSerializable("stringMap") as? Map<String, String> ?: emptyMap()
        return AlertDialog.Builder(requireContext())
            .setItems(tags.entries.sortedBy { it.key }.map { "${it.key}: ${it.value}" }.toTypedArray(), null)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
