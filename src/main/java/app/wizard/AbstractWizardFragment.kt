/*
 * Runs a multi-page wizard in a ViewPager2 whose pages come from an adapter the subclass supplies;
 * the proceed button, or a one-page forward swipe, asks a page to process itself. showPage
 * disables the button, sets isBusy and waits for the page's callback. The callback then either
 * finishes the activity after reporting the target layer, moves on and calls the next page's
 * onProceed, or re-enables input and refreshes the footer. All views and the adapter are bound in
 * onCreateView, so no other method may run before it.
 */
package app.wizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.manager.DbLayerManager

abstract class AbstractWizardFragment<T : WizardPagerAdapter> : Fragment() {


    /**
     * Last selected position; onPageSelected compares it with the new position to spot a move of
     * exactly one page forward, and updates it only when the adapter returns a page for the new
     * position.
     */
    private var pageIndex = 0
    /**
     * True while a page is processing; it stops onPageSelected from starting a second,
     * swipe-triggered processing.
     */
    private var isBusy = false

    private lateinit var progressRootView: View
    protected lateinit var viewpager: ViewPager2
    private lateinit var tvPosition: TextView
    private lateinit var tvPageHint: TextView
    private lateinit var btProceed: Button
    protected lateinit var wizardPageAdaper: WizardPagerAdapter

    /** Starts processing the given page and, on completion, advances the wizard. **/
    private fun showPage(wizardPageIndex: Int) {
        // An index at or past itemCount returns without doing anything.
        if (wizardPageIndex < wizardPageAdaper.itemCount) {
            val e = getPageAt(wizardPageIndex) as AbstractWizardPageFragment

            val showProgress = e.isShowProgress
            if (showProgress) progressRootView.visibility = View.VISIBLE

            // disable user input
            btProceed.isEnabled = false
            isBusy = true

            // The callback may run later. A finished result closes the wizard; a valid advancing
            // result moves one page on; any other result leaves the current page showing and
            // refreshes its footer.
            e.proceed { result ->
                if (result.isFinished) {
                    // TileMapActivity is told about the added or updated layer before the activity
                    // closes.
                    val layer = getTargetLayer()
                    if (layer != null) {
                        TileMapActivity.setLayerAddedOrUpdatedInfo(TileMapActivity.LayerAddedOrUpdatedInfo.create(requireContext(), layer))
                    }
                    activity?.finish()
                } else {
                    // enable user input
                    btProceed.isEnabled = true
                    // handle the process result
                    if (result.isValid) {
                        if (result.isAdvance) {
                            viewpager.currentItem = wizardPageIndex + 1
                            // The next page's onProceed runs only after it has become the current
                            // item.
                            val nextPage = getPageAt(wizardPageIndex + 1) as AbstractWizardPageFragment
                            nextPage.onProceed()
                        } else {
                            btProceed.isEnabled = true
                            isBusy = false
                            updateFooter(e)
                        }
                    } else {
                        btProceed.isEnabled = true
                        isBusy = false
                        updateFooter(e)
                    }
                    // The progress view is hidden only here, because the finishing branch closes
                    // the activity.
                    if (showProgress) progressRootView.visibility = View.GONE
                }
                // Reached after every result, including the finishing one.
                isBusy = false
            }
        }
    }
    fun getCurrentPage() = this.getPageAt(viewpager.currentItem)
    protected fun getPageAt(index: Int) = wizardPageAdaper.getPage(index)

    /**
     * Returns false on the first page, or when the adapter yields no page for the previous index.
     * Otherwise it steps back one item, for example from 2 to 1, and refreshes the position text
     * and footer.
     */
    fun moveToPreviousPage(): Boolean {
        if (this.viewpager.currentItem == 0) return false
        val index = viewpager.currentItem - 1
        this.viewpager.currentItem = index
        val currentPage = getPageAt(index)
        currentPage?.also {
            this.updatePositionText()
            this.updateFooter(it)
            return true
        }

        return false
    }

    protected fun isBusyFlag() = this.isBusy

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(ResourceIdTable.wizardFragmentLayout, container, false)

        progressRootView = view.findViewById(ResourceIds.progressRootView)
        viewpager = view.findViewById(ResourceIds.viewpager)
        viewpager.setOffscreenPageLimit(3)
        // The adapter must exist before any footer, position or showPage call touches it.
        wizardPageAdaper = createWizardPageAdapter(this)
        viewpager.adapter = wizardPageAdaper

        viewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Lets the activity rebuild its options menu for the newly selected page.
                activity?.invalidateOptionsMenu()

                // if the user moved on to the next page while not busy, process the previous page when it allows auto-advance
                if (!isBusyFlag() && position == pageIndex + 1) {
                    val e = getPageAt(pageIndex) as AbstractWizardPageFragment
                    if(e.isAutoAdvance) {
                        showPage(pageIndex)
                    }
                }

                val currentPage = getPageAt(viewpager.currentItem)
                currentPage?.also {
                    updatePositionText()
                    updateFooter(it)
                    // Each page decides whether swiping is allowed while it is shown.
                    viewpager.isUserInputEnabled = it.isUserInputEnabled()
                    pageIndex = position
                }
            }
        })

        tvPosition = view.findViewById(ResourceIds.tvPosition)
        tvPageHint = view.findViewById(ResourceIds.tvPageHint)
        btProceed = view.findViewById(ResourceIds.btProceed)
        btProceed.setOnClickListener { proceedCurrentPage() }

        return view
    }

    private fun proceedCurrentPage() {
        val index = viewpager.currentItem
        showPage(index)
    }

    fun proceed(){
        this.proceedCurrentPage()
    }

    /**
     * The button text always comes from the page. A hintRes of -1 means the page has no hint, so
     * the hint text is cleared.
     */
    fun updateFooter(wmsFrag: AbstractWizardPageFragment) {
        btProceed.setText(wmsFrag.buttonTextRes)
        val hintRes = wmsFrag.hintRes
        if (hintRes != -1) {
            tvPageHint.setText(hintRes)
        } else {
            tvPageHint.text = ""
        }
    }

    protected fun updatePositionText() {
        // One-based for display: item 0 of 4 pages shows "1 / 4".
        tvPosition.text = "${viewpager.currentItem + 1} / ${wizardPageAdaper.itemCount}"
    }

    /**
     * Called once in each onCreateView, with this fragment as argument.
     */
    abstract fun createWizardPageAdapter(fragment: Fragment): WizardPagerAdapter

    /** The layer that was finalized, if any. **/
    protected abstract fun getTargetLayer(): DbLayerManager.LayerInfo?
}
