/*
 * Dialog listing layer types taken from the tracking service state of the hosting TileMapActivity,
 * each row shown with an icon and a label. collectLayerTypes turns the state flags into a list of
 * type codes and may set okOnly. onCreateDialog then uses okOnly to choose between a single OK
 * button with a full-version note and a Cancel/Settings pair. Settings opens the settings only if
 * the activity is still alive and is a TileMapActivity.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.util.DeviceUtils
import app.util.Flags
import app.util.AppLog as Logger

class TileLayerPickerDialog : DialogFragment() {

    companion object {
        /**
         * True when the state has the 384 flags or the 5632 flags. 5632 is 512 + 1024 + 4096, the
         * three flags that collectLayerTypes checks one by one.
         */
        fun supportsFlags(state: Int): Boolean {
            if (Flags.hasFlag(state, 384)) {
                return true
            }
            return Flags.hasFlag(state, 5632)
        }
    }

    private var okOnly: Boolean = false

    // the state bits reported by the tracking service decide which layer types are listed
    private fun collectLayerTypes(): ArrayList<Int> {
        val ret = ArrayList<Int>()
        try {
            // A missing activity or tracking service gives state 0. A host that is not a
            // TileMapActivity makes the cast throw, which is caught and logged, leaving an empty
            // list.
            val activity = activity as TileMapActivity?

            val status = activity?.getTrackingService()?.state ?: 0

            // The 384 check wins outright: the list holds only 128 and okOnly is set.
            if (Flags.hasFlag(status, 384)) {
                ret.add(128)
                okOnly = true
                return ret
            }
            // Otherwise 512, 1024 and 4096 are each added on their own in that order, so a state
            // that has all three gives three rows.
            if (Flags.hasFlag(status, 512)) {
                ret.add(512)
            }
            if (Flags.hasFlag(status, 1024)) {
                ret.add(1024)
            }
            if (Flags.hasFlag(status, 4096)) {
                ret.add(4096)
            }
            // The 54 check appends 16 after any of those and ends the scan.
            if (Flags.hasFlag(status, 54)) {
                ret.add(16)
                return ret
            }
        } catch (e: Exception) {
            Logger.logErrorTagged(e)
        }
        return ret
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act: Activity = requireActivity()
        val ctx = requireContext()

        val b = AlertDialog.Builder(ctx)
        val inflater = act.layoutInflater
        val view = inflater.inflate(R.layout.layer_picker, null)
        b.setView(view)

        val lvData = view.findViewById<ListView>(R.id.list_data)
        // collectLayerTypes runs here, before okOnly is read below, because this call is what sets
        // okOnly.
        val adapter = LayerOptionAdapter(b.context, inflater, collectLayerTypes())
        lvData.adapter = adapter

        if (okOnly) {
            b.setPositiveButton(android.R.string.ok, null)
            view.findViewById<View>(R.id.buy_full_version_note).visibility = View.VISIBLE
        } else {
            b.setNegativeButton(getString(android.R.string.cancel), null)
            // The activity is fetched again at click time, since the dialog may be detached from
            // the one seen at creation.
            b.setPositiveButton(getString(R.string.settings)) { _: DialogInterface, _: Int ->
                activity?.let { act ->
                    if (!act.isFinishing && !DeviceUtils.isActivityDestroyed(act)) {
                        if (act is TileMapActivity)
                            act.openSettings()
                    }
                }
            }
        }
        return b.create()
    }

    private class LayerOptionAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        items: ArrayList<Int>
    ) : ArrayAdapter<Int>(ctx, -1, items) {

        /**
         * Inflates a new row on every call without reusing convertView. Codes other than the four
         * handled keep the layout's default icon and text.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = inflater.inflate(R.layout.layer_picker_option_item, parent, false)
            val imgIcon = v.findViewById<ImageView>(R.id.img_icon_layer_type)
            val tvLabel = v.findViewById<TextView>(R.id.tv_label_layer_type)

            when (getItem(position)!!) {
                4096 -> {
                    imgIcon.setImageResource(R.drawable.ic_28px_google)
                    tvLabel.setText(R.string.tile_layers)
                }
                512 -> {
                    imgIcon.setImageResource(R.drawable.ic_26px_maps_2)
                    tvLabel.setText(R.string.tile_layers_db)
                }
                1024 -> {
                    imgIcon.setImageResource(R.drawable.ic_mountains)
                    tvLabel.setText(R.string.win_tile_layers)
                }
                128 -> {
                    imgIcon.setImageResource(R.drawable.ic_globe)
                    tvLabel.setText(R.string.offline_maps)
                }
            }
            return v
        }
    }
}
