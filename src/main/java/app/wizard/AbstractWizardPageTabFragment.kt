package app.wizard

import androidx.fragment.app.Fragment
import com.miberen.mapapp.R.string as StringRes

/** What a page hands to the wizard when it was processed. */
typealias ResultCallback = (AbstractWizardPageFragment.ProcessResult) -> Unit

/**
 * Base for wizard pages. By default a page shows no progress, auto-advances and is always valid.
 */
open class AbstractWizardPageFragment : Fragment() {

    open val isShowProgress = false // show the progress view while the page is processed
    open var isAutoAdvance = true // process this page when the user moves on to the next page
    open val buttonTextRes = StringRes.proceedButtonLabel
    /**
     * -1 means no hint; the wizard then shows an empty hint.
     */
    open val hintRes = -1
    private var scale = 1f
    open fun isUserInputEnabled() = true
    open fun canSubmit() = true // may the page's button submit it now
    open val titleResId = -1 // the title of the page, if it has one

    /**
     * isFinished is checked first. isAdvance only matters when isValid is true.
     */
    class ProcessResult(val isValid: Boolean, val isAdvance: Boolean = true, val isFinished: Boolean = false)

    /** Processes the page and reports the result to the callback. **/
    open fun proceed(cb: (result: ProcessResult) -> Unit) {
        /**
         * Reports a valid, advancing result synchronously.
         */
        cb(ProcessResult(true))
    }

    /** Called on the next wizard page after the previous page's processing reported that the wizard advances. **/
    open fun onProceed() {}
}
