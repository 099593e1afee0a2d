/*
 * Shows a side panel with the map tile provider and a live view of pending tile requests. onResume
 * reads the provider from the hosting TileMapActivity and starts a StatusUpdateHandler, which
 * reposts itself every 200 ms. On each tick it refreshes the request count, the bar chart, the
 * current-max labels and the request list. onPause removes queued ticks, which stops the polling.
 * The running handler is kept in a companion field, so every instance of this fragment shares it.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import com.miberen.mapapp.views.MovingBarsView
import res.AnimRes
import res.DimenRes
import com.miberen.mapapp.R.string as StringRes
import java.lang.ref.WeakReference

/**
 * Show map tile info (pending requests).
 */
class MapTileStatusFragment : Fragment() {

    private lateinit var tvMapTileProvider: TextView
    private lateinit var tvMapTileProviderOffline: TextView
    private lateinit var tvActiveThreadsCount: TextView
    private lateinit var tvCurrentMax: TextView
    private lateinit var tvCollapsed: TextView
    private lateinit var movingBarsView: MovingBarsView
    private lateinit var recyclerView: androidx.recyclerview.widget.RecyclerView
    private lateinit var tvEmpty: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because layout params are set below, and the fragment manager
        // attaches the view itself.
        val v = inflater.inflate(ResourceIdTable.fragMapTileStatus, container, false)
        tvMapTileProvider = v.findViewById(ResourceIds.tvMapTileProvider)
        tvMapTileProviderOffline = v.findViewById(ResourceIds.tvMapTileProviderOffline)
        tvActiveThreadsCount = v.findViewById(ResourceIds.tvActiveThreadsCount)
        tvCurrentMax = v.findViewById(ResourceIds.tvCurrentMax)
        tvCollapsed = v.findViewById(ResourceIds.tvCollapsed)
        movingBarsView = v.findViewById(ResourceIds.movingBarsView)

        recyclerView = v.findViewById(android.R.id.list)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(recyclerView.context)

        tvEmpty = v.findViewById(ResourceIds.tvEmpty)

        // The width comes from the full system display, not from the container: on a 1080 px wide
        // screen, 1080 / 2.1 gives 514 px.
        val lp = RelativeLayout.LayoutParams(
            (Resources.getSystem().displayMetrics.widthPixels / 2.1f).toInt(),
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        lp.addRule(RelativeLayout.BELOW, ResourceIds.topAnchor)
        lp.setMargins(resources.getDimensionPixelSize(DimenRes.panelMargin), 0, 0, 0)
        v.layoutParams = lp

        // The null-safe chain does nothing when the fragment is no longer attached to an activity;
        // otherwise this fragment is removed with the enter/exit animations.
        v.findViewById<Button>(ResourceIds.btClose).setOnClickListener { view ->
            activity?.supportFragmentManager?.beginTransaction()
                    ?.setCustomAnimations(AnimRes.fragmentEnter, AnimRes.fragmentExit)
                    ?.remove(this)
                    ?.commit()
        }

        // The expand button shows child 1, and tapping the collapsed label goes back to child 0.
        val switcher = v.findViewById<ViewSwitcher>(ResourceIds.viewSwitcher)
        v.findViewById<View>(ResourceIds.btExpand).setOnClickListener { view ->
            switcher.displayedChild = 1
        }
        tvCollapsed.setOnClickListener { view ->
            switcher.displayedChild = 0
        }

        return v
    }

    /**
     * Only queued update messages are removed, so polling stops until the next onResume posts a
     * new first message.
     */
    override fun onPause() {
        super.onPause()
        currentUpdater?.cancelUpdates()
    }

    override fun onResume() {
        super.onResume()
        val ctx = context
        val activity = activity
        // If the host is not a TileMapActivity or the context is gone, no updater is created, and
        // the previous one in the companion field stays in place.
        if (activity is TileMapActivity && ctx != null) {
            val mapTileView = activity.getMapView()
            val provider = mapTileView.getMapTileProvider()
            if (provider != null) {
                tvMapTileProvider.setText(provider.toString())
                // The offline field reads yes when the provider reports idle.
                tvMapTileProviderOffline.setText(if (provider.isIdle()) StringRes.yes else ResourceIds2.no)
            } else {
                tvMapTileProvider.text = "No map tile provider !!"
            }

            // Only this first message is sent from outside; every later one is scheduled by
            // handleMessage itself.
            val handler = StatusUpdateHandler(ctx, mapTileView, tvActiveThreadsCount, tvCurrentMax, movingBarsView, tvCollapsed, recyclerView, tvEmpty)
            handler.sendEmptyMessage(StatusUpdateHandler.MSG_UPDATE_STATS)
            currentUpdater = handler
        }
    }

    /**
     * The handler to update the UI with data from the current [ScreenTileMapView2].
     */
    private class StatusUpdateHandler(
        ctx: Context,
        mapTileView: ScreenTileMapView2,
        activeCountTV: TextView,
        currentMaxView: TextView,
        movingBarsView: MovingBarsView,
        collapsedView: TextView,
        recyclerView: androidx.recyclerview.widget.RecyclerView,
        emptyTV: TextView
    ) : Handler() {

        /**
         * Weak references keep a queued message from holding the context and views alive after the
         * fragment's view is gone.
         */
        private val contextRef = WeakReference(ctx)
        private val mapTileViewRef = WeakReference(mapTileView)
        private val activeCountRef = WeakReference(activeCountTV)
        private val currentMaxRef = WeakReference(currentMaxView)
        private val movingBarsRef = WeakReference(movingBarsView)
        private val collapsedRef = WeakReference(collapsedView)
        private val recyclerViewRef = WeakReference(recyclerView)
        private val emptyRef = WeakReference(emptyTV)

        /**
         * The inflater is created from the context at construction and held strongly, unlike the
         * other references.
         */
        private val inflater = LayoutInflater.from(ctx)

        /**
         * Created on the first non-empty poll and reused after that.
         */
        private var adapter: PendingRequestsAdapter? = null

        override fun handleMessage(msg: Message) {
            // These early returns skip the reschedule at the end, so the polling loop ends for
            // good once any needed reference has been cleared.
            val ctx = contextRef.get() ?: return
            val mapTileView = mapTileViewRef.get() ?: return

            when (msg.what) {
                MSG_UPDATE_STATS -> {
                    val activeCountTV = activeCountRef.get() ?: return
                    // The count is added to the bar chart; the chart's running maximum is then
                    // shown in both the max field and the collapsed label.
                    val activeThreadsCount = mapTileView.getPendingRequestsCount()
                    activeCountTV.text = activeThreadsCount.toString()
                    val movingBarsView = movingBarsRef.get() ?: return
                    movingBarsView.addValue(activeThreadsCount)
                    movingBarsView.invalidate()
                    val currentMaxView = currentMaxRef.get() ?: return
                    currentMaxView.text = movingBarsView.getCurrentMax().toString()
                    val collapseView = collapsedRef.get() ?: return
                    collapseView.text = movingBarsView.getCurrentMax().toString()
                    val recyclerView = recyclerViewRef.get() ?: return
                    val emptyTV = emptyRef.get() ?: return

                    val pendingRequests = mapTileView.getPendingRequests()
                    // For a null or empty list, the recycler is hidden rather than cleared, so the
                    // adapter keeps its last items until the next non-empty poll.
                    if (pendingRequests == null || pendingRequests.isEmpty()) {
                        recyclerView.visibility = View.GONE
                        emptyTV.visibility = View.VISIBLE
                    } else {
                        // A fresh copy is passed, so the adapter's list does not share the map
                        // view's collection.
                        val items = java.util.ArrayList(pendingRequests as Collection<MtFutureTask>)
                        // Each later poll replaces every item and calls notifyDataSetChanged,
                        // which rebinds all rows about five times a second.
                        adapter?.let {
                            it.replaceItems(items)
                            it.notifyDataSetChanged()
                        } ?: let {
                            val adapter = PendingRequestsAdapter(ctx, items, inflater)
                            this.adapter = adapter
                            recyclerView.adapter = adapter
                        }

                        recyclerView.visibility = View.VISIBLE
                        emptyTV.visibility = View.GONE
                    }
                }

            }

            // Runs after any handled message, so the next tick comes UPDATE_INTERVAL (200 ms)
            // after this one finishes.
            sendEmptyMessageDelayed(MSG_UPDATE_STATS, UPDATE_INTERVAL)
        }

        fun cancelUpdates() {
            removeMessages(MSG_UPDATE_STATS)
        }

        companion object {
            const val MSG_UPDATE_STATS = 1

            private const val UPDATE_INTERVAL = 200L
        }
    }

    private class PendingRequestsAdapter(
            private val context: Context,
            private val items: java.util.ArrayList<MtFutureTask>,
            private val inflater: LayoutInflater,
            private val expanded: Boolean = false) : androidx.recyclerview.widget.RecyclerView.Adapter<TileInfoViewHolder>() {

        /**
         * The list is locked while it is cleared and refilled, so another holder of the same lock
         * never sees it half-filled.
         */
        fun replaceItems(pendingRequests: java.util.ArrayList<MtFutureTask>) {
            synchronized(items) {
                items.clear()
                items.addAll(pendingRequests)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileInfoViewHolder {
            val v = inflater.inflate(ResourceIdTable.listItemPendingRequest, parent, false)
            return TileInfoViewHolder(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: TileInfoViewHolder, position: Int) {
            bindItem(holder, position)
        }

        /**
         * The title is the tile key, or empty when the key is null. The subtitle is bold and the
         * progress bar visible only while the task is running. The count view shows the tile URL.
         */
        private fun bindItem(holder: TileInfoViewHolder, position: Int) {
            val item = items[position]
            holder.titleView.text = item.mtRunnable.tile.key ?: ""
            holder.subtitleView.text = item.toString()
            holder.subtitleView.setTypeface(if (item.isTaskRunning) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
            holder.countView.text = item.mtRunnable.tile.url
            holder.progressBar.visibility = if (item.isTaskRunning) View.VISIBLE else View.GONE

            // A tap puts the tile URL on the clipboard as plain text labelled "Desc". The toast is
            // shown even when the clipboard service is null.
            holder.itemView.setOnClickListener { v ->
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager?)?.let {
                    it.setPrimaryClip(android.content.ClipData.newPlainText("Desc", item.mtRunnable.tile.url))
                }
                Toast.makeText(context, "Copied to clipbaord", Toast.LENGTH_SHORT).show()
            }
        }

    }

    companion object {

        /**
         * Being static, this field outlives each fragment instance and holds the handler that the
         * latest successful onResume started.
         */
        private var currentUpdater: StatusUpdateHandler? = null

    }

    /**
     * The ViewHolder for a pending request.
     */
    private class TileInfoViewHolder(v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v) {
        /**
         * The row views are looked up once per holder, so binding only sets their values.
         */
        val titleView = v.findViewById<TextView>(ResourceIds.tvItemTitle)
        val subtitleView = v.findViewById<TextView>(ResourceIds.tvItemSubtitle)
        val countView = v.findViewById<TextView>(ResourceIds.tvItemCount)
        val progressBar = v.findViewById<ProgressBar>(ResourceIds.itemProgressBar)
    }

}
