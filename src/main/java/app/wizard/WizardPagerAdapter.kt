package app.wizard

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import java.lang.ref.WeakReference

/**
 * Abstract base for the Wizard's FragmentStateAdapter.
 *
 */
abstract class WizardPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    /**
     * The pages within the pager.
     */
    private val pages = mutableMapOf<Int, WeakReference<AbstractWizardPageFragment>>()

    /**
     * Get the [AbstractWizardPageFragment] at the given position.
     *
     * @param pos The position of the page in the pager.
     * @return The [AbstractWizardPageFragment] if any.
     */
    fun getPage(pos: Int) = pages[pos]?.get()

    /**
     * Register the given page.
     *
     * @param pos The position of the page in the pager.
     * @param page The page.
     */
    protected fun registerPage(pos: Int, page: AbstractWizardPageFragment) {
        // Weak references let pages be freed; getPage then returns null. Registering a position
        // again replaces the earlier page.
        pages[pos] = WeakReference(page)
    }

}
