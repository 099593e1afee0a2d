/*
 * Runs a two-page wizard for adding a layer, with an options menu entry that lets the user pick a
 * predefined layer. If the activity-scoped TileLayerViewModel already holds suggestions, they are
 * shown directly. Otherwise fetchLayerSuggestions checks the network, shows a progress dialog
 * tagged "pgrFrag", and queries the lookup URL asynchronously. Each entry of the JSON "result"
 * array becomes a LayerConfig, and the list goes to showLayerSelection. That method caches the
 * list in the view model and opens a selection dialog of titles, so later requests skip the query.
 * Both the success and the error callback remove the progress dialog first.
 */
package app.wizard

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.dialogs.ConfirmDialog
import app.dialogs.SelectionDialogFragment
import app.util.AppLog
import app.util.DialogHelper
import app.util.JsonFieldReader
import app.util.NetworkUtils
import app.util.optString as optStringOrDefault
import app.util.optStringOrNull
import com.miberen.mapapp.SignInListener as ErrorListener
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.WebApiClient
import com.miberen.mapapp.manager.DbLayerManager
import app.dialogs.ProgressDialogFragment
import org.json.JSONException

class LayerPagerFragment : AbstractWizardFragment<LayerPagerFragment.LayerPagerAdapter>() {

    /**
     * This wizard supplies no existing target layer; the result is always null.
     */
    override fun getTargetLayer(): DbLayerManager.LayerInfo? {
        return null
    }

    /**
     * Scoped to the host activity, so it survives recreation of this fragment and is shared with
     * any fragment of that activity requesting the same type.
     */
    private val viewModel: TileLayerViewModel by activityViewModels()

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the framework does not invoke onCreateOptionsMenu and
        // onPrepareOptionsMenu for this fragment; the suppression covers its deprecation.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(0, OPTIONS_MENU_ID_SUGGEST, 0, ResourceIds2.layer_suggestions).setIcon(AppResources2.IconIds.ic_suggestions).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, OPTIONS_MENU_ID_SUGGEST, 0, ResourceIds2.layer_suggestions).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            OPTIONS_MENU_ID_SUGGEST -> showSuggestionsOrFetch()
            OPTIONS_MENU_ID_HACK -> viewModel.baseUrl = "Test, 123"
            // Shows the view model's multi-line toString summary of the current settings in a
            // confirmation dialog.
            OPTIONS_MENU_INFO -> {
                val dlg = ConfirmDialog()
                dlg.arguments = Bundle().apply {
                    putString("msg", viewModel.toString())
                }
                DialogHelper.showChildDialog(this, dlg)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Handled ids are reported as consumed; any other id falls through to the superclass.
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val item = menu.findItem(OPTIONS_MENU_ID_SUGGEST)
        // The suggestion entry is visible only while page 0, the tile URL page, is current;
        // findItem gives null when no item carries that id.
        if (item != null) item.isVisible = viewpager.currentItem == 0
    }

    override fun createWizardPageAdapter(fragment: Fragment): LayerPagerAdapter {
        return LayerPagerAdapter(fragment)
    }

    private fun showLayerSelection(sugs: ArrayList<LayerConfig>) {
        // Cached before showing, so later menu taps reuse this list instead of querying again.
        viewModel.suggestions = sugs
        val dlg = SelectionDialogFragment()
        val b = Bundle()
        b.putInt("action", SELECT_RESULT_ACTION_SUGGESTION)
        val list = mutableListOf<String>()
        // Only titled entries are listed; a suggestion with a null title is left out of the
        // dialog.
        for (sug in sugs) {
            sug.title?.apply {
                list.add(this)
            }
        }
        b.putStringArray("slct.arr", list.toTypedArray())
        dlg.arguments = b
        DialogHelper.showChildDialog(this, dlg)
    }

    private fun showSuggestionsOrFetch() {
        val sugs = viewModel.suggestions
        if (sugs == null) {
            fetchLayerSuggestions()
        } else {
            showLayerSelection(sugs)
        }
    }

    private fun dismissProgress() {
        // Looks up the dialog by the tag used in fetchLayerSuggestions and does nothing if it is
        // already gone.
        val pgrF = childFragmentManager.findFragmentByTag("pgrFrag")
        if (pgrF != null) {
            childFragmentManager.beginTransaction().remove(pgrF).commit()
        }
    }

    private fun fetchLayerSuggestions() {
        // A detached fragment has no context, so the fetch is silently abandoned.
        val res = context ?: return
        if (!NetworkUtils.isNetworkAvailable(res)) {
            Toast.makeText(res, AppResources2.StringRes.network_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        val pgrF = ProgressDialogFragment().apply {
            arguments = Bundle().apply {
                putBoolean("prg_ind", true)
                putString("msg", getString(AppResources2.StringRes.loading_layer_suggestions))
            }
        }
        // Added under the "pgrFrag" tag so dismissProgress can find and remove it from either
        // callback.
        DialogHelper.showOrAddDialog(childFragmentManager, pgrF, true, "pgrFrag")

        val client = WebApiClient
        client.queryAsync(res, client.getLookupUrl(res), { json ->
            dismissProgress()

            val layers = ArrayList<LayerConfig>()
            // Required keys read with getString, getBoolean or getJSONArray throw JSONException
            // when missing, which drops the whole list and shows the exception message instead of
            // the selection.
            try {
                val resObj = json.getJSONArray("result")
                for (idx in 0 until resObj.length()) {
                    val obj = resObj.getJSONObject(idx)
                    val layer = LayerConfig()
                    layer.title = obj.getString("name")
                    layer.url = obj.getString("baseUrl")
                    // An absent urlSuffix becomes an empty string, localCacheName and
                    // termsOfUseHref may stay null, and a missing minz gives 0.
                    layer.layers = obj.optStringOrDefault("urlSuffix", "")
                    // format, crs and attribution carry the cache name, image extension and terms
                    // link; applySuggestion in the view model reads them back with those meanings.
                    layer.format = obj.optStringOrNull("localCacheName")
                    layer.transparent = obj.getBoolean("cachingAllowed")
                    layer.minZoom = if (obj.has("minz")) obj.getInt("minz") else 0
                    layer.maxZoom = JsonFieldReader.getFirstInt(obj, "maxz", "maxZoomLevel")
                    layer.crs = obj.getString("imgExt")
                    layer.attribution = obj.optStringOrNull("termsOfUseHref")
                    layer.setProviderFromName(obj.getString("urlScheme"))
                    layers.add(layer)
                }

                showLayerSelection(layers)

            } catch (e: JSONException) {
                AppLog.logErrorTagged(e)
                Toast.makeText(res, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }, object : ErrorListener {
            override fun onSignInFailed(errorCode: ErrorListener.SignInError, msg: String?) {
                dismissProgress()
                Toast.makeText(res, msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Position 0 yields the tile URL page and every other position the new layer page, for a count
     * of two.
     */
    class LayerPagerAdapter(fragment: Fragment) : WizardPagerAdapter(fragment) {

        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            val pagedF = when (position) {
                0 -> TileCacheUrlFragment()
                else -> NewLayerFragment()
            }
            // Each created page is registered with the base adapter under its position.
            registerPage(position, pagedF)
            return pagedF
        }
    }

    companion object {
        private const val OPTIONS_MENU_ID_SUGGEST = 1
        private const val OPTIONS_MENU_ID_HACK = 3
        private const val OPTIONS_MENU_INFO = 4
        private const val SELECT_RESULT_ACTION_SUGGESTION = 1
    }
}
