/*
 * Shows one geographic point formatted in every coordinate format and shares the checked one as
 * text. onCreate must run first: it creates the format manager and copies latitude and longitude
 * from the "gpoint" argument. onCreateDialog then builds a single-choice list and formats every
 * entry off the main thread. Each format object keeps its formatted string in its extra field, and
 * the adapter and share action both read it from there. The positive button shares the checked
 * row's extra and label.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.resources.AppResources
import app.util.CoordinateFormat
import app.util.CoordinateFormatManager
import com.miberen.mapapp.FileShareHelper
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.TextHelper
import com.miberen.mapapp.model.AGeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R.layout as LayoutRes
import com.miberen.mapapp.R.string as StringRes

/**
 * Shows the given point in all available coordinate formats and lets the user share the selected one.
 */
class CoordinateFormatDialogFragment : DialogFragment() {

    /**
     * Created in onCreate and read later by onCreateDialog and its coroutine, so it has to be set
     * before the dialog is built.
     */
    private lateinit var coordFormatUtils: CoordinateFormatManager

    /**
     * Stays 0.0, as does longitude, when the arguments hold no "gpoint" or hold a null one, so the
     * dialog then formats the point 0,0.
     */
    private var latitude = 0.0

    private var longitude = 0.0

    /**
     * Get the position index of the given coordinate format/type.
     */
    private fun indexOfCoordType(coordTypes: List<CoordinateFormat>, coordType: CoordinateFormat?): Int {
        // Null is treated the same as not found, so the caller falls back to the first row.
        if (coordType == null) {
            return -1
        }

        // Compares with equals and returns the first match, so if a format appears twice the
        // earlier position wins.
        for ((index, ft) in coordTypes.withIndex()) {
            if (ft == coordType) {
                return index
            }
        }
        return -1
    }

    /**
     * Shares only when the checked row gives a non-null format.
     */
    private fun shareSelectedCoordinate(list: ListView, ctx: Context, dlg: DialogInterface, btn: Int) {
        (list.getItemAtPosition(list.checkedItemPosition) as CoordinateFormat?)?.also {
            // The extra holds the formatted coordinate set in onCreateDialog, so a format labelled
            // "DMS" yields "<formatted value> (DMS)".
            val text= "${it.getExtra()} (${it.getLabel()})"
            val title = TextHelper.concatParts(
                ctx.getString(AppResources.ic_share_l),
                ": ",
                TextHelper.getStringWithSuffix(ctx, ResourceIds2.labelSuffix)
            )

            FileShareHelper.shareText(ctx, "", title, text)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireActivity throws if the fragment is not attached to an activity.
        coordFormatUtils = CoordinateFormatManager(requireActivity())

        arguments?.let {
            if (it.containsKey("gpoint")) {
                (it.getParcelable<AGeoPoint>("gpoint"))?.also { p ->
                    latitude = p.latitude
                    longitude = p.longitude
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The !! throws if the fragment has no context when the dialog is built.
        val ctx: Context = context!!
        val b = AlertDialog.Builder(ctx)

        val view = LayoutInflater.from(ctx).inflate(LayoutRes.listDialog, null, false)
        val list = view.findViewById<ListView>(android.R.id.list)

        // Plain formats come first and proj4 formats after them, and list positions follow this
        // order.
        val coordTypes = mutableListOf<CoordinateFormat>().also {
            it.addAll(coordFormatUtils.formats)
            it.addAll(coordFormatUtils.proj4Formats)
        }

        val tvEmpty = view.findViewById<TextView>(android.R.id.empty)
        tvEmpty.setText(StringRes.noItems)

        list.emptyView = tvEmpty
        // Single choice mode gives checkedItemPosition a meaning, which the share action relies
        // on.
        list.choiceMode = ListView.CHOICE_MODE_SINGLE

        b.setView(view)
        b.setPositiveButton(ResourceIds2.ok_button) { dlg, btn ->
            shareSelectedCoordinate(list, ctx, dlg, btn)
        }

        // Starts on the main thread so the view can show the loading text. The formatting is moved
        // to Default, and the adapter is set back on Main once withContext returns.
        CoroutineScope(Dispatchers.Main).launch {
            (list.emptyView as TextView)?.setText(StringRes.loading)

            val adapter = withContext(Dispatchers.Default) {
                coordTypes.forEach {
                    // Writes each result into the format object itself, where getView and the
                    // share action later read it.
                    it.setExtra(coordFormatUtils.formatCoordinate(ctx, it, latitude, longitude))
                }

                CoordinateFormatAdapter(
                    ctx,
                    LayoutInflater.from(ctx),
                    coordTypes
                )
            }

            list.adapter = adapter

            //try to set the default format in the list
            coordFormatUtils.getDefaultFormat(ctx).also {
                val idx = indexOfCoordType(coordTypes, it)

                if (idx != -1) {
                    list.setItemChecked(idx, true)
                } else {
                    // Falls back to the first row when no default format exists or it is not in
                    // the list.
                    list.setItemChecked(0, true)
                }
            }
        }

        return b.create()
    }

    /**
     * The -1 resource is never used, because getView inflates its own row layout.
     */
    private class CoordinateFormatAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        coordTypes: List<CoordinateFormat>
    ) : ArrayAdapter<CoordinateFormat>(ctx, -1, coordTypes) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            val vh: ViewHolder

            // A new row is inflated and gets its ViewHolder stored in its tag. A recycled row
            // reuses the holder, which avoids repeated findViewById calls.
            if (v == null) {
                v = inflater.inflate(ResourceIdTable.coordFormatListItem, parent, false)
                vh = ViewHolder(v!!)
                v.tag = vh
            } else {
                vh = v.tag as ViewHolder
            }

            getItem(position)?.also {
                vh.apply {
                    descriptionView.text = it.getExtra()
                    nameView.text = it.getLabel()
                }
            }
            return v
        }
    }

    /**
     * Looks up both text views once for each inflated row.
     */
    private class ViewHolder(itemView: View) {
        val nameView: TextView = itemView.findViewById(ResourceIds.coordFormatName) as TextView
        val descriptionView: TextView = itemView.findViewById(ResourceIds.coordFormatDescription) as TextView
    }

    companion object
}
