/*
 * Shows style-editing controls for one map overlay and writes each change straight into that
 * overlay. onCreateView looks up the marker, stroke and fill controls, then observes the
 * activity-scoped view model. Every overlay it emits goes through bindControls, which checks it
 * against MarkerStyle, Paintable and FillStyle one at a time, wires each matching section and
 * hides the rest. Each control callback changes the overlay in place and then calls
 * commitStyleChange, which asks the hosting activity's map preview to refresh.
 */
package R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import colorlist.ColorListAdapter
import com.miberen.mapapp.R.array as ArrayResIds
import com.miberen.mapapp.ResourceIdTable
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.R.string as StringResIds
import com.miberen.mapapp.WaypointIconFactory
import com.miberen.mapapp.shapes.EditGDObjectStylePropertiesWithMapActivity
import com.miberen.mapapp.ui.MapIconPanel
import com.miberen.mapapp.view.WideSeekbar
import app.geo.features.FillStyle
import app.geo.features.MarkerStyle
import app.geo.features.Overlay
import app.geo.features.Paintable
import com.miberen.mapapp.R.array as ColorArrays

class StylePropertiesFragment : Fragment() {

    /**
     * Section containers; bindControls sets a container to GONE when the overlay lacks the
     * matching style type.
     */
    private lateinit var containerMarker: View
    private lateinit var containerStroke: View
    private lateinit var containerArea: View
    
    // Marker Controls
    private lateinit var recyclerviewMarkerColor: RecyclerView
    private lateinit var wsMarkerSize: WideSeekbar
    private lateinit var recyclerViewMarkerSymbol: RecyclerView

    // Contour Controls
    private lateinit var recyclerViewContourColor: RecyclerView
    private lateinit var wsStrokeWidth: WideSeekbar
    private lateinit var wsStrokeOpacity: WideSeekbar

    // Fill Controls
    private lateinit var recyclerviewFillColor: RecyclerView
    private lateinit var wsFillOpacity: WideSeekbar

    /**
     * Scoped to the hosting activity, so every fragment of that activity gets the same view model
     * and the same styleData.
     */
    private val viewModel: StylePropertiesViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(ResourceIdTable.styleProperties, container, false)

        containerMarker = v.findViewById(ResourceIds.containerMarker)
        containerStroke = v.findViewById(ResourceIds.containerStroke)
        containerArea = v.findViewById(ResourceIds.containerArea)

        // Marker Controls
        recyclerviewMarkerColor = v.findViewById(ResourceIds.recyclerviewMarkerColor)
        wsMarkerSize = v.findViewById(ResourceIds.wsMarkerSize)
        recyclerViewMarkerSymbol = v.findViewById(ResourceIds.recyclerViewMarkerSymbol)

        // Contour Controls
        recyclerViewContourColor = v.findViewById(ResourceIds.recyclerViewContourColor)
        wsStrokeWidth = v.findViewById(ResourceIds.wsStrokeWidth)
        wsStrokeOpacity = v.findViewById(ResourceIds.wsStrokeOpacity)

        // Fill Controls
        recyclerviewFillColor = v.findViewById(ResourceIds.recyclerviewFillColor)
        wsFillOpacity = v.findViewById(ResourceIds.wsFillOpacity)

        // Runs only after every lateinit view is assigned, because bindControls reads them when an
        // overlay is delivered.
        observeViewModel()

        return v
    }

    private fun observeViewModel() {
        // Tied to the view lifecycle, so the observer is dropped when the view is destroyed and
        // registered again on the next onCreateView.
        viewModel.styleData.observe(viewLifecycleOwner) { overlay ->
            bindControls(overlay)
        }
    }

    private fun bindControls(overlay: Overlay) {
        val ctx = requireContext()

        // The three type checks are not exclusive; an overlay that implements several of these
        // types gets several sections.
        if (overlay is MarkerStyle) {
            // Marker Controls
            val markerColors = resources.getIntArray(ArrayResIds.colors)
            ColorListAdapter(ctx, recyclerviewMarkerColor, markerColors) { color ->
                overlay.setColor3(color)
                commitStyleChange()
            }

            // sizes and sizeValues are parallel lists, and selectedIndex indexes into sizes, so
            // their order must match: picking the second label, medium, gives index 1 and
            // MarkerStyle.Size.Medium.
            val sizes = listOf(
                MarkerStyle.Size.Small,
                MarkerStyle.Size.Medium,
                MarkerStyle.Size.Large
            )
            val sizeValues = listOf(
                resources.getString(StringResIds.small),
                resources.getString(StringResIds.medium),
                resources.getString(StringResIds.large)
            )
            // Starts on the medium label rather than on the overlay's current size.
            val markerSizeVM =
                WideSeekbar.ListValueMapper(
                    sizeValues,
                    resources.getString(StringResIds.medium)
                )
            wsMarkerSize.valueMapper = markerSizeVM
            markerSizeVM.setListener(object : WideSeekbar.ValueChangeListener<String> {
                override fun onValueChanged(value: String, fromUser: Boolean) {
                    // The index comes from the mapper, so the label string in value is not parsed.
                    overlay.size = sizes[markerSizeVM.selectedIndex()]
                    commitStyleChange()
                }
            })

            // An icon pick stores the icon's code as a string in iconId.
            MapIconPanel(
                ctx,
                recyclerViewMarkerSymbol,
                WaypointIconFactory.MapIconCategory.Waypoint,
                true
            ) { selectedMapIcon ->
                overlay.iconId = selectedMapIcon.code.toString()
                commitStyleChange()
            }
        } else {
            containerMarker.visibility = View.GONE
        }

        if (overlay is Paintable) {
            // Contour Controls

            val strokeColors = resources.getIntArray(ArrayResIds.colors)
            ColorListAdapter(ctx, recyclerViewContourColor, strokeColors) { color ->
                overlay.setColor2(color)
                commitStyleChange()
            }

            // Width runs from 1 to 8. The current width is set before the listener is attached, so
            // setting it does not reach commitStyleChange.
            val strokeWidthVM = WideSeekbar.RangeValueMapper(1f, 8f).apply {
                value = overlay.getStrokeWidth()
                setValueListener(object : WideSeekbar.ValueChangeListener<Float> {
                    override fun onValueChanged(value: Float, fromUser: Boolean) {
                        overlay.setStrokeWidth(value)
                        commitStyleChange()
                    }
                })
            }
            wsStrokeWidth.valueMapper = strokeWidthVM

            // Stroke opacity spans 0 to 1 and is read from and written to alpha2.
            val opacityVM = WideSeekbar.RangeValueMapper(0f, 1f).apply {
                value = overlay.alpha2
                setValueListener(object : WideSeekbar.ValueChangeListener<Float> {
                    override fun onValueChanged(value: Float, fromUser: Boolean) {
                        overlay.alpha2 = value
                        commitStyleChange()
                    }
                })
            }
            wsStrokeOpacity.valueMapper = opacityVM
        } else {
            containerStroke.visibility = View.GONE
        }


        if (overlay is FillStyle) {
            // Fill Controls
            val fillColors = resources.getIntArray(ColorArrays.fillColors)
            ColorListAdapter(ctx, recyclerviewFillColor, fillColors) { color ->
                overlay.setFillColor(color)
                commitStyleChange()
            }

            // Uses the same order as the stroke controls, value first and listener second, applied
            // to the fill alpha.
            val opacityVM = WideSeekbar.RangeValueMapper(0f, 1f).apply {
                value = overlay.getFillAlpha()
                setValueListener(object : WideSeekbar.ValueChangeListener<Float> {
                    override fun onValueChanged(value: Float, fromUser: Boolean) {
                        overlay.setFillAlpha(value)
                        commitStyleChange()
                    }
                })
            }
            wsFillOpacity.valueMapper = opacityVM
        } else {
            containerArea.visibility = View.GONE
        }
    }

    /**
     * Precondition: the fragment must be attached to EditGDObjectStylePropertiesWithMapActivity;
     * if activity is null or of another type, the cast throws. The overlay has already been
     * changed by the time this runs, so this call only asks the preview to refresh.
     */
    private fun commitStyleChange() {
        (activity as EditGDObjectStylePropertiesWithMapActivity)
            .mapPreviewFrag
            .refreshMap()
    }
}
