/*
 * Hosts a four-page WMS setup wizard: capabilities, service info, layer list and single layer.
 * WmsPagerAdapter creates each page and registers it by position. The options menu offers per-page
 * actions, and onPrepareOptionsMenu shows or hides them by the pager's current index. The
 * activity-scoped ServiceViewModel supplies the target layer and the layer parameters shown in a
 * dialog.
 */
package app.wizard

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.dialogs.Rounding
import app.dialogs.WmsServerSuggestionsDialogFragment
import app.util.DialogHelper
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.manager.DbLayerManager
import org.json.JSONObject

class WmsWizardFragment : AbstractWizardFragment<WmsWizardFragment.WmsPagerAdapter>() {

    private val viewModel: ServiceViewModel by viewModels({ requireActivity() })

    override fun getTargetLayer(): DbLayerManager.LayerInfo? = viewModel.layerInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, the options-menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Id 1 is the suggestions action, matched by id in onOptionsItemSelected and
        // onPrepareOptionsMenu.
        menu.add(0, 1, 0, ResourceIds2.suggestions)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                DialogHelper.showChildDialog(this, WmsServerSuggestionsDialogFragment())
            }
            2 -> {
                val idx = 2
                // Position 2 is created as WmsLayersFragment by the adapter below, so this cast
                // depends on that position mapping.
                val frag = wizardPageAdaper.getPage(idx) as WmsLayersFragment
                val dlg = Rounding()
                val b = Rounding.newInstance(frag.buildInfoJson())
                dlg.arguments = b
                DialogHelper.showChildDialog(this, dlg)
            }
            3 -> {
                // With no layer params, nothing is shown, but the item still counts as handled.
                viewModel.layerParams?.let {
                    val dlg = Rounding()
                    val b = Rounding.newInstance(JSONObject(it.toJsonString()))
                    dlg.arguments = b
                    DialogHelper.showChildDialog(this, dlg)
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Ids 1 to 3 are consumed here, and any other id goes to the superclass.
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Each action is visible only on its page: suggestions on page 0, the layers-page action
        // on page 2 and the layer-params action on page 3. findItem may return null, so ids with
        // no item are skipped.
        menu.findItem(1)?.isVisible = viewpager.currentItem == 0
        menu.findItem(2)?.isVisible = viewpager.currentItem == 2
        menu.findItem(3)?.isVisible = viewpager.currentItem == 3
    }

    override fun createWizardPageAdapter(fragment: Fragment) = WmsPagerAdapter(fragment)

    /**
     * Fills the capabilities field only while page 0 is showing, and the URL is dropped on any
     * other page.
     */
    fun setWmsUrl(wmsUrl: String) {
        val idx = viewpager.currentItem
        if (idx == 0) {
            (getPageAt(idx) as CapsFragment).apply {
                etCaps.setText(wmsUrl)
            }
        }
    }

    class WmsPagerAdapter(
        fragment: Fragment
    ) : WizardPagerAdapter(fragment) {

        /**
         * Positions 3 and up fall to the else branch and produce WmsLayerFragment.
         */
        override fun getItemCount(): Int = 4

        override fun createFragment(position: Int): Fragment {
            val page: AbstractWizardPageFragment = when (position) {
                0 -> CapsFragment()
                1 -> ServiceInfoPage()
                2 -> WmsLayersFragment()
                else -> WmsLayerFragment()
            }
            // Recording each page under its position is what lets getPage(2) in
            // onOptionsItemSelected find the layers page.
            registerPage(position, page)
            return page
        }
    }

    companion object
}
