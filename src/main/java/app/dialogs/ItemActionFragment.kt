/*
 * Fills the fragment-scoped ExportViewModel from the arguments, then shows a name field, a
 * device-save check box and the formats the model offers for the current mode. Toggling the check
 * box changes vm.zipped, rebuilds the format list and relabels the button. OK checks the name
 * before export runs.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.model.WayPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shares or exports stored items in a format the user picks; [ExportViewModel] does the work.
 * Args: `dbItemType` (0 waypoints, 2 tracks, 3 routes, 10 shapes, 11 recorded items), `dbItemIDs` (LongArray),
 * `tmpWPs` (unsaved waypoints), `export_only` (no sharing: save on the device only).
 */
class ItemActionFragment : DialogFragment() {

    /**
     * viewModels() keeps the model across recreation of the dialog, so cachedItems and the chosen
     * format survive a rotation.
     */
    private val viewModel: ExportViewModel by viewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = requireArguments()
        val vm = viewModel
        vm.mode = args.getInt("dbItemType", 0)
        vm.selectedIds = args.getLongArray("dbItemIDs")
        val tmpWPs = BundleCompat.getParcelableArrayList(args, "tmpWPs", WayPoint::class.java)
        // Waypoints are added only while the cache is empty, so recreating the dialog doesn't add
        // them twice.
        if (vm.cachedItems.isEmpty() && tmpWPs != null) vm.cachedItems.addAll(tmpWPs)
        val exportOnly = args.getBoolean("export_only", false)
        // Export-only starts with the device save chosen, and the check box is hidden below, so it
        // can't be unchecked.
        if (exportOnly) vm.zipped = true

        val builder = AlertDialog.Builder(ctx)
        // With neither unsaved waypoints nor ids there is nothing to export, and the dialog is
        // only a message.
        if (vm.cachedItems.isEmpty() && vm.selectedIds?.isNotEmpty() != true) {
            return builder.setMessage(R.string.dlg_no_items_to_share).setPositiveButton(android.R.string.ok, null).create()
        }

        val view = layoutInflater.inflate(R.layout.dlg_item_action, null)
        view.findViewById<TextView>(R.id.tvItemDescription).text = vm.getDescription(ctx)
        val etName = view.findViewById<EditText>(R.id.etExportName)
        // The default name is set only on first creation, so after recreation the field keeps what
        // the user typed.
        if (savedInstanceState == null) etName.setText(defaultName())
        val rgFormats = view.findViewById<RadioGroup>(R.id.rgExportFormat)
        val tvHint = view.findViewById<TextView>(R.id.tvExportHint)
        val cbDevice = view.findViewById<CheckBox>(R.id.cbExportToDevice)
        cbDevice.isChecked = vm.zipped
        cbDevice.visibility = if (exportOnly) View.GONE else View.VISIBLE

        // The positive button gets no listener here. It is replaced in the show listener so that
        // an empty name doesn't close the dialog.
        val dialog = builder.setView(view)
            .setPositiveButton(if (vm.zipped) R.string.bt_export_items else R.string.bt_share_items, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        fun fillFormats() {
            rgFormats.removeAllViews()
            val formats = vm.getAvailableFormats()
            // If the current format isn't offered, for example after switching modes, the first
            // offered one is taken. With no formats, vm.format stays as it was.
            if (vm.format !in formats) formats.firstOrNull()?.let { vm.format = it }
            for (format in formats) {
                val rb = RadioButton(ctx)
                rb.id = View.generateViewId()
                rb.text = FileShareHelper.displayName(ctx, format)
                // The tag carries the format, and the checked listener reads it back.
                rb.tag = format
                rgFormats.addView(rb)
                if (format == vm.format) rgFormats.check(rb.id)
            }
            tvHint.text = vm.getConfirmMessage(ctx)
        }
        fillFormats()
        rgFormats.setOnCheckedChangeListener { group, id ->
            (group.findViewById<View>(id)?.tag as? FileShareHelper.ExportFormat)?.let { vm.format = it }
        }
        // Toggling rebuilds the list, because the offered formats depend on vm.zipped.
        cbDevice.setOnCheckedChangeListener { _, checked ->
            vm.zipped = checked
            fillFormats()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                ?.setText(if (checked) R.string.bt_export_items else R.string.bt_share_items)
        }
        dialog.setOnShowListener {
            // Set after show because the button only exists then, and overriding its click keeps
            // the dialog open on an error.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val name = etName.text.toString().trim()
                if (name.isEmpty()) {
                    etName.error = getString(R.string.export_name_empty)
                } else {
                    vm.export(requireActivity(), name)
                    dismiss()
                }
            }
        }
        return dialog
    }

    private fun defaultName(): String {
        // The item name plus a yyyyMMdd_HHmm timestamp. Locale.US keeps the digits ASCII in file
        // names.
        return viewModel.getItemName(requireContext()) + "_" + SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
    }
}
