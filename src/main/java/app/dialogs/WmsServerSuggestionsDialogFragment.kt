/*
 * Fetches a list of suggested WMS servers from a web lookup URL, shows them in a list, and lets
 * the user pick one. On a background thread, getServerResult downloads the JSON and parses it into
 * WmsServerInfo entries. On the main thread, populateServerList then binds those entries through
 * ServerListAdapter. Tapping a row stores selectedServer, fills the detail texts, zooms the
 * preview map to the server's bounding box and flips the ViewSwitcher to its detail page.
 * Confirming hands the server's gcUrl to the hosting activity if it implements
 * UrlSelectionListener.
 */
package app.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.CM
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.WebApiClient
import com.miberen.mapapp.manager.DbLayerManager
import com.miberen.mapapp.manager.ILayerManager
import com.miberen.mapapp.model.BBox84
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import app.util.AppLog
import app.util.NetUtils
import com.miberen.mapapp.R.string as StringRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Get a list of WMS server suggestions.
 *
 */
class WmsServerSuggestionsDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    private lateinit var listView: ListView
    /**
     * Child 0 is the server list and child 1 is the detail page; both showServerList and
     * onItemClick switch pages by index.
     */
    private lateinit var viewSwitcher: ViewSwitcher

    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var tvCrs: TextView
    private lateinit var tvFormats: TextView

    private lateinit var mapFragment: TileMapPreviewFragment

    /**
     * Set only by onItemClick and read by confirmSelection, so confirming does nothing until a row
     * has been tapped.
     */
    private var selectedServer: WmsServerInfo? = null

    /**
     * Each field comes from the same-named key of a "server" JSON object, and any key the object
     * lacks stays null.
     */
    private class WmsServerInfo {
        var region: String? = null
        var area: String? = null
        var gcUrl: String? = null
        var title: String? = null
        var abstract: String? = null
        var crs: String? = null
        var bbox: String? = null
        var formats: String? = null

        override fun toString(): String {
            return title ?: ""
        }
    }

    /**
     * A null servers list marks a failed request, and error then holds the exception that caused
     * it.
     */
    private class ServerResult(val servers: java.util.ArrayList<WmsServerInfo>?) {
        var error: Throwable? = null
    }

    /**
     * Make http request and get a list of WMS server suggestions.
     */
    private fun getServerResult(): ServerResult {
        // Any exception from the download or the parsing is caught, logged and returned as
        // ServerResult(null) with the error set. Parsing can fail on a missing "wmsindex" array or
        // on an entry that is not a JSON object.
        return try {
            val json = NetUtils().fetchText(
                query = WebApiClient.getAltLookupUrl(requireContext())
            ).getResult()

            val servers = ArrayList<WmsServerInfo>()
            // A null response body produces an empty list rather than an error, so the dialog
            // shows an empty list without a snackbar.
            if (json != null) {
                val rootJson = JSONObject(json)
                val wmsArray = rootJson.getJSONArray("wmsindex")
                for (i in 0 until wmsArray.length()) {
                    if (wmsArray.isNull(i)) continue
                    val indexJson = wmsArray[i] as JSONObject
                    val serverJson = indexJson["server"] as JSONObject
                    val serverInfo = WmsServerInfo()
                    serverInfo.gcUrl = getJsonString(serverJson, "gcurl")
                    serverInfo.region = getJsonString(serverJson, "region")
                    serverInfo.area = getJsonString(serverJson, "area")
                    serverInfo.title = getJsonString(serverJson, "title")
                    serverInfo.abstract = getJsonString(serverJson, "abstract")
                    serverInfo.crs = getJsonString(serverJson, "crs")
                    serverInfo.bbox = getJsonString(serverJson, "bbox")
                    serverInfo.formats = getJsonString(serverJson, "formats")

                    // Entries whose title is null or blank are dropped; for example, a title of "
                    // " is skipped, so every listed row has visible text.
                    val title = serverInfo.title
                    if (title != null && !title.isBlank()) {
                        servers.add(serverInfo)
                    }
                }
            }

            ServerResult(servers)
        } catch (e: Exception) {
            AppLog.logErrorTagged(e)
            ServerResult(null).apply {
                error = e
            }
        }
    }

    private fun getJsonString(json: JSONObject, name: String): String? {
        return if (json.has(name)) json.getString(name) else null
    }

    private class ViewHolder {
        lateinit var tvAreaAndRegion: TextView
        lateinit var tvTitle: TextView
    }

    private class ServerListAdapter(context: Context, private val inflater: LayoutInflater, servers: java.util.ArrayList<WmsServerInfo>) : ArrayAdapter<WmsServerInfo>(context, R.layout.li_wms_server, servers) {
        override fun getView(i: Int, view: View?, parent: ViewGroup): View {
            val outView: View
            val holder: ViewHolder
            // A new row is inflated and its views are cached in a ViewHolder kept in the tag; a
            // recycled row reuses that holder instead of calling findViewById again.
            if (view == null) {
                outView = inflater.inflate(R.layout.li_wms_server, parent, false)
                holder = ViewHolder()
                holder.tvAreaAndRegion = outView.findViewById(R.id.tv_area_region)
                holder.tvTitle = outView.findViewById(R.id.tv_title)
                outView.tag = holder
            } else {
                outView = view
                holder = view.tag as ViewHolder
            }

            getItem(i)?.apply {
                // Builds the first row line from the localized region, adding ", " and the area
                // only when area is non-null; region "R" with area "North" gives "R, North".
                holder.tvAreaAndRegion.text = StringBuilder(CM.getLocalizedString(region)).apply {
                    area?.let { area ->
                        append(", ")
                        append(area)
                    }
                }.toString()
                holder.tvTitle.text = title
            }

            return outView
        }
    }

    /**
     * Make the view switch show the list page.
     *
     * @param view The initiating view.
     */
    private fun showServerList(view: View) {
        // Only flips back to the list; selectedServer keeps its value.
        viewSwitcher.displayedChild = 0
    }

    /**
     * Confirm the current selection and use that.
     *
     * @param view The initiating view.
     */
    private fun confirmSelection(view: View) {
        // Returns silently if nothing with a URL is selected or the fragment is no longer attached
        // to an activity.
        val serverUrl = selectedServer?.gcUrl ?: return
        val activity = this.activity ?: return

        // The dialog stays open when the activity does not implement the listener, because
        // dismissal happens only after the URL is delivered.
        if (activity is dialogs.UrlSelectionListener) {
            activity.onUrlSelected(serverUrl)
            dialog?.dismiss()
        }
    }

    private fun populateServerList() {
        // The network call runs on the IO dispatcher, and the results are applied on Main. This
        // scope is not tied to the fragment's lifecycle, which is why the check below is needed.
        CoroutineScope(Dispatchers.IO).launch {
            val result = getServerResult()

            withContext(Dispatchers.Main) {
                val ctx = context
                // By the time the response arrives, the fragment may be detached or its view
                // destroyed; touching listView or viewSwitcher then would act on stale views, so
                // the update is skipped.
                if (ctx == null || view == null) return@withContext
                result.servers?.let { servers ->
                    val adapter = ServerListAdapter(ctx, layoutInflater, servers)
                    listView.adapter = adapter
                } ?: run {
                    // Falls back to the generic error string when the exception has no message.
                    Snackbar.make(viewSwitcher, result.error?.message ?: getString(StringRes.error_occurred), Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Initialize the view and start up things.
     *
     * @param inflater           The inflater to use.
     * @param container          The ViewGroup to attach to.
     * @param savedInstanceState The savedInstanceState Bundle.
     * @return The view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The window feature has to be requested before the dialog's content is installed, so it
        // is done first here.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        val view = inflater.inflate(R.layout.frag_wmsserver_suggestions, container, false)
        listView = view.findViewById(R.id.listView)
        viewSwitcher = view.findViewById(R.id.viewSwitcher)
        view.findViewById<ImageView>(R.id.fab_cancel_wms_server_selection).setOnClickListener { v -> showServerList(v) }

        tvTitle = view.findViewById(R.id.tv_title)
        tvAbstract = view.findViewById(R.id.tv_abstract)
        tvCrs = view.findViewById(R.id.tv_crs)
        tvFormats = view.findViewById(R.id.tv_formats)

        view.findViewById<FloatingActionButton>(R.id.fab_confirm_wms_server_selection).setOnClickListener { v -> confirmSelection(v) }

        // The preview map is a child fragment declared in the inflated layout, so it is looked up
        // through childFragmentManager.
        val mf = childFragmentManager.findFragmentById(R.id.frag_map) as TileMapPreviewFragment
        this.mapFragment = mf

        val ctx = requireContext()

        val lm = DbLayerManager.getInstance(ctx)
        val tml = lm.createTiledMapLayer(ctx, ILayerManager.LayerId(-1), true, null)

        // preview centered at 0/0 at the layer's minimum zoom level
        mf.applyInitConfig(ctx, TileMapPreviewFragment.MapInitConfig(tml!!, 0.0, 0.0, tml.minZoomLevel, false, false, false).apply {
            showZoomControls = false
            toggleButtonVisible = false
        })

        // Single-choice mode keeps the tapped row checked while the user views its details.
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.onItemClickListener = this

        // Started last, after every view field is bound, because the main-thread callback uses
        // listView and viewSwitcher.
        populateServerList()

        return view
    }

    /**
     * Set the views with the selected entry from the list.
     *
     * @param parent   The parent AdapterView.
     * @param view     the clicked view.
     * @param position The click's position.
     * @param id       The click's ID.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The list holds only WmsServerInfo items supplied by ServerListAdapter, so the cast
        // matches the adapter's contents.
        selectedServer = listView.getItemAtPosition(position) as WmsServerInfo
        selectedServer?.apply {
            tvTitle.text = this.title
            tvAbstract.text = this.abstract
            tvCrs.text = this.crs
            tvFormats.text = this.formats

            // The map moves only when the server supplied a bbox string; otherwise it keeps
            // whatever area it showed before.
            bbox?.apply {
                mapFragment.zoomToBBox(BBox84.fromSerializedString(this))
            }
        } ?: return

        // The detail page is shown only after its texts are filled, so it never briefly displays
        // the previous server's values.
        viewSwitcher.displayedChild = 1
    }
}
