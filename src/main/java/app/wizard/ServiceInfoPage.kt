/*
 * Wizard page that shows the fetched WMS service metadata and blocks progress when no supported
 * projection exists. onCreateView must bind the lateinit text views before onProceed reads the
 * capabilities from the activity-scoped ServiceViewModel. onProceed fills each field and may set
 * unsupportedProjection. That flag disables user input and turns the button into Cancel. It also
 * makes proceed report a non-success result without saving the caps URL.
 */
package app.wizard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.activityViewModels
import app.util.HtmlHelper
import com.miberen.mapapp.R

class ServiceInfoPage : AbstractWizardPageFragment() {

    /**
     * Input stays enabled until onProceed finds no supported projection.
     */
    override fun isUserInputEnabled(): Boolean
        = !unsupportedProjection

    @get:StringRes
    override val buttonTextRes: Int
        get() = if (unsupportedProjection) {
            android.R.string.cancel
        } else {
            R.string.next
        }

    private val viewModel by activityViewModels<ServiceViewModel>()

    private var unsupportedProjection = false
    private var textSize = 12f

    private var defaultScale = 1.0f

    override fun proceed(cb: (ProcessResult) -> Unit) {
        if (unsupportedProjection) {
            // Early exit: the first flag is false and no preference is written.
            cb(ProcessResult(false, false, true))
            return
        }

        // store the last successfully retrieved caps url
        activity?.getPreferences(Context.MODE_PRIVATE)?.edit()?.putString("lastSucCapsUrl", viewModel.capsUrl)?.apply()

        // If activity is null, saving is skipped silently but success is still reported. apply()
        // writes asynchronously, so the callback can run before the value is on disk.
        cb(ProcessResult(true))
    }

    override fun onProceed() {
        // While capabilities are null, nothing changes and the fields keep their current text.
        viewModel.capabilities?.let { caps ->
            if (!viewModel.isProjectionSupported) {
                tvNoSupportedProjection.visibility = View.VISIBLE
                // Set before updateFooter, so buttonTextRes and isUserInputEnabled already return
                // the unsupported values when the footer is refreshed.
                unsupportedProjection = true
                (parentFragment as AbstractWizardFragment<*>).updateFooter(this)
            }
            // Resolved once and reused as the fallback for all six fields.
            val defaultInfo = getString(R.string.not_available)
            // If the service block is missing, no field is touched.
            caps.service?.let { serviceMetadata ->
                HtmlHelper.setTextOrDefault(tvServiceName, serviceMetadata.name, defaultInfo)
                HtmlHelper.setTextOrDefault(tvServiceTitle, serviceMetadata.title, defaultInfo)
                HtmlHelper.setTextOrDefault(tvServiceAbstract, serviceMetadata.abstractText, defaultInfo)
                HtmlHelper.setTextOrDefault(tvServiceConstraints, serviceMetadata.accessConstraints, defaultInfo)
                HtmlHelper.setTextOrDefault(tvServiceFees, serviceMetadata.fees, defaultInfo)
                HtmlHelper.setTextOrDefault(tvServiceContact, serviceMetadata.contactMail, defaultInfo)
            }
        }
    }

    /**
     * The service name view.
     */
    private lateinit var tvServiceName: TextView

    /**
     * The service title view.
     */
    private lateinit var tvServiceTitle: TextView

    /**
     * The service abstract view.
     */
    private lateinit var tvServiceAbstract: TextView

    /**
     * The service constraints view.
     */
    private lateinit var tvServiceConstraints: TextView

    /**
     * The service fees view.
     */
    private lateinit var tvServiceFees: TextView

    /**
     * The service contact view.
     */
    private lateinit var tvServiceContact: TextView

    /**
     * The view showing the message for unsupported projections.
     */
    private lateinit var tvNoSupportedProjection: TextView

    /**
     * Inflate the view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.wizard_page_service_info, container, false)

        // Each view must exist in this layout, or the lateinit fields later fail in onProceed.
        tvServiceName = v.findViewById(R.id.nameView)
        tvServiceTitle = v.findViewById(R.id.titleView)
        tvServiceAbstract = v.findViewById(R.id.serviceAbstractView)
        tvServiceConstraints = v.findViewById(R.id.accessConstraintsView)
        tvServiceFees = v.findViewById(R.id.serviceFeesView)
        tvServiceContact = v.findViewById(R.id.serviceContactView)
        tvNoSupportedProjection = v.findViewById(R.id.noProjectionSupportView)

        // getDimension returns pixels scaled for the screen density, replacing the 12f default.
        textSize = resources.getDimension(R.dimen.default_text_size)

        return v
    }

}
