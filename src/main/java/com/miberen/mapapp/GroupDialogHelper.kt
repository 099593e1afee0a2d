/*
 * Holds two dialog helpers. One is a fixed table of paired span counts chosen by device form,
 * screen size and orientation. The other lists the data fields of a TrackingFieldsManager as an
 * expandable dialog, packing the title, action, optional group colour, a return Intent and the
 * grouped labels with their ids into the fragment's arguments before showing it.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.util.DialogHelper
import app.util.ScreenHelper
import com.miberen.mapapp.dlg.ExpandableListViewDialogFragment
import com.miberen.mapapp.R.color as ColorRes
import com.miberen.mapapp.TrackingFieldsManager as DatafieldController
import com.miberen.mapapp.R.bool as ResourceFlags

object GroupDialogHelper {

    /**
     * Tablets get (5, 3) in landscape and (3, 5) in portrait. Other devices get (3, 3) in
     * landscape; in portrait they get (2, 4) when the screen's minimum size is at most 320,
     * otherwise (2, 5).
     */
    fun getGridSpan(ctx: Context): Pair<Int, Int> {
        val r = ctx.resources
        val isLand = r.getBoolean(ResourceFlags.isLandscape)
        val isTablet = r.getBoolean(AppResources.isTablet)
        val minSize = ScreenHelper.getScreenMinSize(ctx)
        val minSizeTreshold = minSize <= 320f

        return if (isTablet) {
            Pair(
                    if (isLand) 5 else 3,
                    if (isLand) 3 else 5)
        } else {
            if (minSizeTreshold) {
                Pair(
                        if (isLand) 3 else 2,
                        if (isLand) 3 else 4)
            } else {
                Pair(
                        if (isLand) 3 else 2,
                        if (isLand) 3 else 5)
            }
        }
    }

    fun showExpandableDialog(fa: FragmentActivity, dController: DatafieldController, usedField: Int, action: Int, setColor: Boolean = false) {
        val sections = dController.getSections(fa, true)

        val dlg = ExpandableListViewDialogFragment()
        val args = Bundle()
        args.putString("title", fa.getString(R.string.dlg_datafield_change_placeholder, DatafieldController.labelProvider.getLabel(fa, usedField)))
        args.putInt("action", action)
        if (setColor) {
            // The colour is put in only when setColor is true, under the key spelled exactly as
            // written here.
            args.putInt("grp0_bg_colot", ContextCompat.getColor(fa.applicationContext, ColorRes.groupBackground))
        }
        val retData = Intent().apply {
            putExtra("used_field", usedField)
        }
        args.putParcelable("returnData", retData)

        val groups = ExpandableListViewDialogFragment.Groups()

        sections.forEach { section ->
            val children = section.tmFields
            // Labels and return values are filled index by index from the same field list, so the
            // i-th label pairs with the i-th RetValueInt holding that field's id.
            val labels = ArrayList<String>(children.size).apply {
                children.forEachIndexed { index, tmField -> add(index, tmField.label) }
            }
            val returnValues = ArrayList<ExpandableListViewDialogFragment.RetValue>(children.size).apply {
                children.forEachIndexed { index, tmField -> add(index, ExpandableListViewDialogFragment.RetValueInt(tmField.id)) }
            }

            groups.putGroup(section.name, labels, returnValues)
        }
        args.putParcelable("groups", groups)

        dlg.arguments = args

        DialogHelper.showDialogSafely(fa, dlg)
    }
}
