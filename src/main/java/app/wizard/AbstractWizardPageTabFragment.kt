package app.wizard

import androidx.fragment.app.Fragment
import app.res.StringRes

open class AbstractWizardPageTabFragment : Fragment() {

    open var isShowProgress = false // show the progress view while the page is processed
    open var isAutoAdvance = true // process this page when the user moves on to the next page
    open val buttonTextRes = StringRes.proceedButtonLabel
    open val hintRes = -1
    private var scale = 1f
    open val isUserInputEnabled = true

    class ProcessResult(val isValid: Boolean, val isAdvance: Boolean = true, val isFinished: Boolean = false)

    /** Processes the page and reports the result to the callback. **/
    open fun processPage(cb: (result: ProcessResult) -> Unit) {
        cb(ProcessResult(true))
    }

    /** Called on the next wizard page after the previous page's processing reported that the wizard advances. **/
    open fun onProceed() {}
}
