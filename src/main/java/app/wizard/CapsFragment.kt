/*
 * Wizard page that loads a service's capabilities from a URL typed into a text field. Editing the
 * field sets isAutoAdvance, which canSubmit returns. proceed fetches on the IO dispatcher, stores
 * the URL and the result in the activity-scoped ServiceViewModel, and reports the outcome through
 * its callback. onCreateView must run before proceed, since it sets the lateinit views.
 */
package app.wizard

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.util.AppLog
import app.wizard.AbstractWizardPageFragment.ProcessResult
import app.wms.WmsCapabilitiesReader
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R.string as StringRes

class CapsFragment : AbstractWizardPageFragment() {
    private var titleRes = R.string.capsTitle
    private val subtitleRes = R.string.capsSubtitle
    override val hintRes: Int
        get() = subtitleRes

    override val buttonTextRes: Int
        get() = titleRes

    private val viewModel: ServiceViewModel by activityViewModels()

    /**
     * After a successful load this returns false until the user edits the field again.
     */
    override fun canSubmit(): Boolean {
        return isAutoAdvance
    }

    /**
     * Loads the capabilities for the entered URL off the main thread and reports the outcome to [cb].
     */
    override fun proceed(cb: (ProcessResult) -> Unit) {
        // The text is trimmed once, so the fetched URL and the stored URL match.
        val text: String = etCaps.text.toString().trim()

        // The coroutine is scoped to the view lifecycle, so it is cancelled if the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val caps = withContext(Dispatchers.IO) {
                    WmsCapabilitiesReader().fetchCapabilities(text)
                }

                // A null result is treated as a failure and shown with a fixed message.
                if (caps == null) {
                    tvError.text = "CapsInfo is null"
                    cb(ProcessResult(false))
                } else {
                    tvError.text = ""
                    viewModel.setUrl(text)
                    viewModel.setCapabilities(caps)
                    // Clearing the flag stops a repeat submit of the same URL until the text
                    // changes.
                    isAutoAdvance = false
                    hideKeyboard(etCaps)
                    cb(ProcessResult(true))
                }
            } catch (e: Exception) {
                AppLog.logError(e)
                tvError.text = buildErrorMessage(e)
                cb(ProcessResult(false))
            }
        }
    }

    /**
     * The message falls back from localized to plain; with "timeout" the result is the error
     * string plus ": timeout", and with no message it is the error string alone.
     */
    private fun buildErrorMessage(e: Exception): String {
        val msg = e.localizedMessage ?: e.message
        val sb = StringBuilder(getString(StringRes.error))
        if (msg != null) sb.append(": $msg")
        return sb.toString()
    }

    private lateinit var tvError: TextView

    private fun hideKeyboard(view: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    lateinit var etCaps: TextInputEditText

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(ResourceIdTable.capsPage, container, false)

        etCaps = rootView.findViewById<TextInputEditText>(ResourceIds.etCaps)
        tvError = rootView.findViewById<TextView>(ResourceIds.tvError)

        // The field is prefilled only when a non-blank saved URL exists.
        val lastUrl = activity?.getPreferences(Context.MODE_PRIVATE)?.getString("lastSucCapsUrl", null)
        if (!lastUrl.isNullOrBlank()) {
            etCaps.setText(lastUrl.trim())
        }

        // The watcher is added after the prefill, so restored text does not count as an edit.
        etCaps.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                isAutoAdvance = true
            }

        })

        return rootView
    }
}
