package R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.miberen.mapapp.CoordinateFormatFactory
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.view.InlineLabelAndValueView
import com.miberen.mapapp.view.LabelAndValueView
import app.geo.features.GdObjectType
import app.geo.features.GdObjectUtils
import app.geo.features.Overlay

/**
 * The fragment is used to show basic information about the feature.
 */
class DetailInfoFragment : Fragment() {

    /**
     * Scoped to the activity, so this fragment sees the same extraData as other fragments of that
     * activity.
     */
    private val viewModel: ItemDetailViewModel by activityViewModels()

    /**
     * Sync the info provided by the [Overlay] to its UI elements.
     *
     * @param fragment the containing [DetailInfoFragment].
     * @param nameView the view showing the name of the [Overlay].
     * @param descriptionView the view showing the description of the [Overlay].
     * @param coordsView the view showing the coordinate of the [Overlay].
     * @param locationFormatter helper for the formatting.
     * @param boundsView the view showing the bounding of the [Overlay].
     * @param overlay the [Overlay]
     */
    private fun bindInfo(
        fragment: DetailInfoFragment,
        nameView: TextView,
        descriptionView: TextView,
        coordsView: InlineLabelAndValueView,
        locationFormatter: LocationFormatter,
        boundsView: LabelAndValueView,
        overlay: Overlay?
    ) {
        // A null overlay leaves the views as they were; nothing is cleared.
        val item = overlay ?: return

        val ctx = fragment.requireContext()
        // A null title sets no text, while a blank title falls back to the label of the feature
        // type.
        val name = item.title?.let {
            if (it.isBlank())
                GdObjectType.lookup.getLabel(ctx, GdObjectUtils.getType(item))
            else it
        }
        nameView.text = name

        val description = item.description
        // The description row is shown only for non-blank text; GONE hides it without keeping its
        // space.
        if (description.isNullOrBlank().not()) {
            descriptionView.text = description
            descriptionView.visibility = View.VISIBLE
        } else {
            descriptionView.visibility = View.GONE
        }

        val coordsText = locationFormatter.formatUnit(item.center)
        coordsView.setValueText(coordsText)

        val bounds = GdObjectUtils.getBoundingBox(item)

        val boundsText = locationFormatter.formatBounds(bounds)
        boundsView.setValueText(boundsText)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(ResourceIdTable.fragment_detail_info, container, false)

        val nameText = view.findViewById<TextView>(ResourceIds.tv_name)
        val descriptionText = view.findViewById<TextView>(ResourceIds.tv_description)
        val coordsText = view.findViewById<InlineLabelAndValueView>(ResourceIds.lv_coords)
        val boundsView = view.findViewById<LabelAndValueView>(ResourceIds.lv_bounds)

        val ctx = requireContext()
        // Built once per view and reused for every update.
        val locationFormatter = CoordinateFormatFactory.getFormatter(ctx)

        val overlay = viewModel.extraData
        // Bound to the view lifecycle, so updates stop once this view is destroyed and never touch
        // a torn-down hierarchy.
        overlay.observe(viewLifecycleOwner) {
            bindInfo(
                this,
                nameText,
                descriptionText,
                coordsText,
                locationFormatter,
                boundsView,
                it as Overlay?
            )
        }

        return view
    }
}
