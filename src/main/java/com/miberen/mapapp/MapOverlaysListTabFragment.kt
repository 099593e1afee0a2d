/*
 * Lists the map overlays of the host's MapOverlayManager as checkable rows, and tapping a row
 * flips that overlay's enabled state through the manager. The manager is picked up in onCreate
 * only when the activity is a MapHost. Without it, onCreateView returns no view and refreshAdapter
 * does nothing. A new adapter over allOverlays is built in onCreateView and again on each
 * onPrepare.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import com.miberen.mapapp.layers.MapLayer

/**
 * Fragment for the "Overlays" tab.
 *
 */
class MapOverlaysListTabFragment : BaseMapFragment<MapOverlaysListTabFragment.OverlaysAdapter>(),
    AdapterView.OnItemClickListener {

    private lateinit var listView: ListView

    /**
     * Null unless the activity implements MapHost; every use checks for null first.
     */
    private var overlayManager: MapOverlayManager? = null

    private fun resolveTitle(ctx: Context, overlay: MapLayer): String {
        // Gives an empty title when there is no manager or it returns no title.
        return overlayManager?.getOverlayTitle(ctx, overlay) ?: ""
    }

    override fun initContent() {}

    override fun onPrepare() {
        refreshAdapter()
    }

    fun refreshAdapter() {
        val overlayManager = overlayManager ?: return
        // Builds a new adapter over the manager's current overlay list instead of changing the old
        // one. Because of the early return, listView is only touched when onCreateView has set it.
        payload = OverlaysAdapter(requireContext(), layoutInflater, overlayManager.allOverlays)
        listView.adapter = payload
        listView.clearChoices()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity.run {
            setActivity(this)

            if (this is MapHost) {
                this@MapOverlaysListTabFragment.overlayManager = this.getOverlayManager()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val overlayManager = overlayManager ?: return null
        val ctx = requireContext()

        val rootView = inflater.inflate(AppResources2.LayoutRes.listContent, container, false)
        listView = rootView.findViewById(android.R.id.list) as ListView
        payload = OverlaysAdapter(ctx, inflater, overlayManager.allOverlays)

        listView.adapter = payload

        listView.apply {
            setOnItemClickListener(this@MapOverlaysListTabFragment)
            emptyView = rootView.findViewById(android.R.id.empty)
        }

        return rootView
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val overlay = payload?.getItem(position)

        if (overlay != null) {
            // The new state is the inverse of visible. notifyDataSetChanged makes getView read
            // visible again for each row's check mark.
            overlayManager?.setOverlayEnabled(overlay, !overlay.visible)
            payload?.notifyDataSetChanged()
        }
    }

    private class ViewHolder {
        lateinit var checkedTextView: CheckedTextView
    }

    /**
     * An inner class, so getView can call the fragment's resolveTitle. It passes -1 as the layout
     * id because getView inflates overlayListItem itself.
     */
    inner class OverlaysAdapter(
        context: Context, private val inflater: LayoutInflater, overlays:
        List<MapLayer>
    ) : ArrayAdapter<MapLayer>(context, -1, overlays) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowView: View
            val holder: ViewHolder
            // A new row is inflated and its CheckedTextView is cached in the tag. A recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                rowView = inflater.inflate(ResourceIdTable.overlayListItem, parent, false)
                holder = ViewHolder()
                holder.checkedTextView =
                    rowView.findViewById(android.R.id.text1) as CheckedTextView
                rowView.tag = holder
            } else {
                rowView = convertView
                holder = rowView.getTag() as ViewHolder
            }

            // Read or rebind the entry
            val overlay: MapLayer? = getItem(position)

            // For a null item, a recycled row keeps its previous text and check state.
            if (overlay != null) {
                holder.checkedTextView.run {
                    text = resolveTitle(context, overlay)
                    isChecked = overlay.visible
                }
            }

            return rowView
        }
    }

}
