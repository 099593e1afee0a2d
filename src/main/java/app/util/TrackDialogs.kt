/*
 * Shows single-choice dialogs for picking a unit and formats a short text summary of track
 * metrics. Each dialog first fills an ExpandableListViewDialogFragment Groups object with titled
 * unit groups, always starting with a custom-unit entry. It then hands the groups to the fragment
 * through its arguments, together with the caller's action id. formatSummary joins the segment
 * count, distance and duration with a delimiter and wraps the values in b tags.
 */
package app.util

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.util.Measure.MeasureUnit
import com.miberen.mapapp.AppResources2
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.StyleResourceIds
import com.miberen.mapapp.actionmodes.MeasureActionModeCallback
import com.miberen.mapapp.dlg.ExpandableListViewDialogFragment
import com.miberen.mapapp.model.TrackMetrics

/**
 * Utility code to show 'unit'-selection and 'metrics'-selector.
 */
object TrackDialogs {

    /**
     * For example, tag b and text 12 km give <b>12 km</b>; the text is inserted as is.
     */
    private fun wrapTag(tag: String, s: String): String {
        return "<$tag>$s</$tag>"
    }

    /**
     * Builds two parallel lists, so the label at each index belongs to the unit RetValue at the
     * same index. CUSTOM takes its label from a string resource instead of the formatter.
     */
    private fun addGroup(a: FragmentActivity, groups: ExpandableListViewDialogFragment.Groups, groupR: Int, items: List<MeasureUnit>) {
        val elements = arrayListOf<String>()
        val tags = arrayListOf<ExpandableListViewDialogFragment.RetValue>()
        for (c in items) {
            if (c == MeasureUnit.CUSTOM) elements += a.getString(AppResources2.StringRes.customUnit)
            else elements += Measure.formatter.unitDisplayName(a, c)
            tags += MeasureActionModeCallback.RetValueUnit(c)
        }

        groups.putGroup(a.getString(groupR), elements, tags)
    }

    private fun showDialog(a: FragmentActivity, groups: ExpandableListViewDialogFragment.Groups, actionId: Int) {
        with(ExpandableListViewDialogFragment()) {
            arguments = Bundle().apply {
                // False selects single-choice mode. The groups, the positive-button text and the
                // caller's action id reach the fragment only through these argument keys.
                putBoolean("multislct", false)
                putParcelable("groups", groups)
                putString("bt.pos.txt", a.getString(ResourceIds2.buttonPositive))
                putInt("action", actionId)
            }
            DialogHelper.showDialogSafely(a, this)
        }
    }

    fun formatSummary(ctx: Context, trackMetrics: TrackMetrics, delim: String? = " "): String {
        val sb = StringBuilder()

        // A segment count is written only for two or more segments. The count both chooses the
        // plural form and fills the placeholder, and delim then separates it from the distance.
        trackMetrics.segments.size.apply {
            if (this > 1) {
                sb.append(ctx.resources.getQuantityString(StyleResourceIds.segments, this, this)).append(delim)
            }
        }

        // Produces label: <b>value</b> for distance, then delim, then the same shape for duration,
        // with no trailing delim.
        sb.append(ctx.getString(ResourceIds2.distance))
            .append(": ")
            .append(
                wrapTag(
                    "b",
                    UnitFormatter.formatDistance(trackMetrics.distance, null).formatWithValue(ctx)
                )
            )
            .append(delim)
            .append(ctx.getString(ResourceIds2.duration))
            .append(": ")
            .append(wrapTag("b", UnitFormatter.formatDurationText(trackMetrics.duration)))

        return sb.toString()
    }

    fun showMetricsDialog(activity: FragmentActivity, actionId: Int) {
        val groups = ExpandableListViewDialogFragment.Groups()
        addGroup(activity, groups, ResourceIds2.groupCustom, listOf(MeasureUnit.CUSTOM))
        // Length units of systems 1, 2 and 3 follow the custom entry, each in its own group.
        addGroup(activity, groups, ResourceIds2.metric, Measure.formatter.lengthUnitsForSystem(1))
        addGroup(activity, groups, ResourceIds2.imperial, Measure.formatter.lengthUnitsForSystem(2))
        addGroup(activity, groups, ResourceIds2.nautic, Measure.formatter.lengthUnitsForSystem(3))
        showDialog(activity, groups, actionId)
    }

    fun showUnitsDialog(activity: FragmentActivity, actionId: Int) {
        val groups = ExpandableListViewDialogFragment.Groups()
        addGroup(activity, groups, ResourceIds2.groupCustom, listOf(MeasureUnit.CUSTOM))
        // Only area units of systems 1 and 2 follow the custom entry.
        addGroup(activity, groups, ResourceIds2.metric, Measure.formatter.areaUnitsForSystem(1))
        addGroup(activity, groups, ResourceIds2.imperial, Measure.formatter.areaUnitsForSystem(2))
        showDialog(activity, groups, actionId)
    }
}
