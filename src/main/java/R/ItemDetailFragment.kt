/*
 * Shows the details of the selected map item. Name, description and feature statistics come from
 * an activity-scoped view model and are bound to the views found in the inflated layout. Each
 * LiveData is observed with the view's lifecycle owner, so the bindings run only while this view
 * exists. They are set up again on each onCreateView.
 */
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
import app.geo.features.FeatureCollection

class ItemDetailFragment : Fragment() {

    /**
     * Scoped to the hosting activity, so this fragment reads the same ItemDetailViewModel instance
     * that other screens in that activity write into.
     */
    private val viewModelDelegate = activityViewModels<ItemDetailViewModel>()

    private val viewModel: ItemDetailViewModel
        get() = viewModelDelegate.value

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(ResourceIdTable.fragment_item_detail, container, false)

        val tvName = view.findViewById<TextView>(ResourceIds.tv_name)
        val tvDescription = view.findViewById<TextView>(ResourceIds.tv_description)
        val lavCenter = view.findViewById<InlineLabelAndValueView>(ResourceIds.lav_center)
        val lavBBox = view.findViewById<LabelAndValueView>(ResourceIds.lav_bbox)
        val lavNodes = view.findViewById<InlineLabelAndValueView>(ResourceIds.lav_nodes)
        val lavOtherObjects = view.findViewById<InlineLabelAndValueView>(ResourceIds.lav_other_objects)
        val lavPaths = view.findViewById<InlineLabelAndValueView>(ResourceIds.lav_paths)
        val lavPolygons = view.findViewById<InlineLabelAndValueView>(ResourceIds.lav_polygons)
        val lavMultiPolygons = view.findViewById<InlineLabelAndValueView>(ResourceIds.lav_multi_polygons)

        // viewLifecycleOwner rather than the fragment is used so observers are removed when the
        // view is destroyed and never touch views from a previous onCreateView.
        viewModel.nameData.observe(viewLifecycleOwner) { tvName.bindText(it) }
        viewModel.descriptionData.observe(viewLifecycleOwner) { tvDescription.bindOptionalText(it) }

        // Fetched once per view creation and shared by every later itemData update, so a format
        // change takes effect only when the view is recreated.
        val formatter =
            CoordinateFormatFactory.getFormatter(requireContext())

        // Each emission rewrites all seven statistic views at once; the receiver lavCenter shows
        // the center and the others are passed as arguments.
        viewModel.itemData.observe(viewLifecycleOwner) {
            lavCenter.bindItemStats(formatter, lavBBox, lavNodes, lavOtherObjects, lavPaths, lavPolygons, lavMultiPolygons, it)
        }

        return view
    }

    private fun TextView.bindText(text: String?) {
        setText(text)
    }

    private fun TextView.bindOptionalText(text: String?) {
        // Null, empty or whitespace-only descriptions hide the view entirely instead of leaving an
        // empty line in the layout.
        if (text.isNullOrBlank()) {
            visibility = View.GONE
        } else {
            setText(text)
            visibility = View.VISIBLE
        }
    }

    /**
     * When item is null nothing is written, so the views keep whatever values the previous
     * non-null item left.
     */
    private fun InlineLabelAndValueView.bindItemStats(
        formatter: LocationFormatter,
        lavBBox: LabelAndValueView,
        lavNodes: InlineLabelAndValueView,
        lavOtherObjects: InlineLabelAndValueView,
        lavPaths: InlineLabelAndValueView,
        lavPolygons: InlineLabelAndValueView,
        lavMultiPolygons: InlineLabelAndValueView,
        item: FeatureCollection?,
    ) {
        item?.apply {
            setValueText(formatter.formatUnit(item.bounds.getCenter()))
            // The bounds are formatted with a single space as the separator between their parts.
            lavBBox.setValueText(formatter.formatBounds(item.bounds, " "))
            // Each count below is the size of the matching feature list, rendered as plain decimal
            // text.
            lavNodes.setValueText(item.nodes.size.toString())
            lavOtherObjects.setValueText(
                item.otherObjects.size.toString()
            )
            lavPaths.setValueText(item.paths.size.toString())
            lavPolygons.setValueText(item.polygons.size.toString())
            lavMultiPolygons.setValueText(item.multiPolygons.size.toString())
        }
    }
}
