/*
 * The wizard page where a new tile layer gets its layer name, an optional cache name, a bounding
 * box and acceptance of the terms. All form state lives in the activity-scoped TileLayerViewModel,
 * which is bound to the inflated form. onCreateView must run before proceed, because validation
 * reads the lateinit views it assigns. The bounding-box picker opens as a child dialog and is
 * given the request key "reqBBox". The listener registered under that same key shows the returned
 * BBox84 in bboxView.
 */
package app.wizard

import com.miberen.mapapp.BBoxPickerFragment
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import app.binding.FormBinding
import app.util.DialogHelper
import app.util.TextUtilsCompat
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.WebApiClient
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.R.string as StringRes

class NewLayerFragment : AbstractWizardPageFragment() {

    /**
     * Scoping the view model to the activity lets every wizard page that requests it with the same
     * scope share this state.
     */
    private val viewModel: TileLayerViewModel by viewModels({ requireActivity() })
    private lateinit var layerNameInput: EditText
    private lateinit var cacheNameInput: EditText
    private lateinit var bboxView: TextView
    private lateinit var termsOfUseCheckBox: CheckBox

    /**
     * The wizard's button reads save while the view model reports the layer as savable, and next
     * otherwise.
     */
    override val buttonTextRes: Int
        get() = if (viewModel.canSave()) ResourceIds2.save else StringRes.next

    /**
     * The callback gets a finished success only when validation passes, canSave is true and
     * addLayer succeeds. Every other path reports ProcessResult(false). Usage is reported before
     * addLayer runs, whatever its outcome, and only while a context is attached.
     */
    override fun proceed(callback: (ProcessResult) -> Unit) {
        if (!validateInput()) {
            callback(ProcessResult(false))
        } else {
            if (viewModel.canSave()) {
                context?.let {
                    WebApiClient.reportUsage(it, viewModel.baseUrl, "ts")
                }
                if (viewModel.addLayer(requireContext())) {
                    callback(ProcessResult(true, isFinished = true))
                } else {
                    callback(ProcessResult(false))
                }
            } else {
                callback(ProcessResult(false))
            }
        }
    }

    /**
     * Other keys, and a bundle without a "bbox" parcelable, leave the previous text unchanged.
     */
    private fun onBboxResult(key: String, b: Bundle) {
        if (key == "reqBBox") {
            val bbox = b.getParcelable<BBox84>("bbox")
            if (bbox != null) {
                bboxView.text = bbox.toString()
            }
        }
    }

    /**
     * The checks run in order and stop at the first failure, which puts an error on the failing
     * field. A true result from validateNotEmpty ends validation with false.
     */
    private fun validateInput(): Boolean {
        if (TextUtilsCompat.validateNotEmpty(layerNameInput, getString(ResourceIds2.errorFieldRequired), true))
            return false
        if (viewModel.cachable) {
            if (TextUtilsCompat.validateNotEmpty(cacheNameInput, getString(ResourceIds2.errorFieldRequired), true)) {
                return false
            }
            val ctx = requireContext()
            // An existing cache blocks the page, and the error text includes that file's absolute
            // path.
            if (viewModel.hasLocalCache(ctx)) {
                cacheNameInput.error =
                    getString(ResourceIds2.errorCacheExists, viewModel.getLocalCacheFile(ctx).absolutePath)
                return false
            }
        }
        if (viewModel.termsVisible) {
            if (!viewModel.termsAccepted) {
                termsOfUseCheckBox.error = getString(ResourceIds2.errorAcceptTerms)
                termsOfUseCheckBox.requestFocus()
                return false
            }
            // Clears an error left by an earlier attempt once the terms are accepted.
            termsOfUseCheckBox.error = null
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FormBinding.inflate(inflater, container, false)
        val view = binding.root
        binding.setModel(viewModel)

        layerNameInput = view.findViewById(ResourceIds.etLayerName)
        cacheNameInput = view.findViewById(ResourceIds.etCacheName)
        bboxView = view.findViewById(ResourceIds.tvBBox)
        bboxView.setOnClickListener {
            val bboxPicker = BBoxPickerFragment().apply {
                arguments = Bundle().apply {
                    // This key must match the listener key below and the check in onBboxResult, or
                    // picked boxes are ignored.
                    putString("reqKey", "reqBBox")
                }
            }
            DialogHelper.showChildDialog(this, bboxPicker)
        }
        termsOfUseCheckBox = view.findViewById(ResourceIds.cbTermsOfUse)
        // Lets links inside the checkbox text be tapped.
        termsOfUseCheckBox.movementMethod = LinkMovementMethod.getInstance()

        setFragmentResultListener("reqBBox") { k, b -> onBboxResult(k, b) }

        return view
    }

    companion object
}
