/*
 * Maps an integer item kind to a view through three separate tables: createView builds the view,
 * getViewKind puts the kind in group 0, 1 or 2, and getViewClass gives a class for it. Each table
 * is its own when expression, so a kind added to one must be added to the others by hand. Kinds
 * not listed take each table's else branch.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.ui.ElevationProfileItemView
import com.miberen.mapapp.views.BearingDialView
import com.miberen.mapapp.views.CCompassView2
import com.miberen.mapapp.views.CDirectionView
import com.miberen.mapapp.views.CFlatCompassView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.CLabelWithBottomLeftTextView
import com.miberen.mapapp.views.CompassView2
import com.miberen.mapapp.views.LocationCompassView
import com.miberen.mapapp.views.MultilineCLabel
import com.miberen.mapapp.views.NumericCompassView
import com.miberen.mapapp.views.SpeedGaugeView
import com.miberen.mapapp.R.layout as ViewLayouts

/**
 * Creates the views for the different item kinds and tells their view kind and view class.
 */
class ViewFactory(private val inflater: LayoutInflater) {
    /**
     * Layouts are inflated with a null parent, so the layout parameters on their root are ignored
     * until the caller adds the view; kinds 20 and 64 are built in code instead.
     */
    fun createView(ctx: Context, kind: Int): View = when (kind) {
        7, 8, 33, 56, 57 -> {
            inflater.inflate(ViewLayouts.label, null)
        }
        22 -> {
            inflater.inflate(ViewLayouts.speed_gauge, null)
        }
        23, 40, 41, 52, 62, 2193, 2263, 3006, 3347, 3348, 4283,
        25830, 25831, 25832, 27700, 28992, 100000 -> {
            inflater.inflate(ViewLayouts.multi_line_label_view, null)
        }
        16 -> {
            // Each of these casts throws ClassCastException if the inflated root is not the named
            // class.
            inflater.inflate(ViewLayouts.c_direction_view, null) as CDirectionView
        }
        19 -> {
            inflater.inflate(ViewLayouts.compass_view2, null) as CCompassView2
        }
        18 -> {
            inflater.inflate(ViewLayouts.c_flat_compass_view, null) as CFlatCompassView
        }
        20 -> {
            LocationCompassView(ctx)
        }
        55 -> {
            inflater.inflate(ViewLayouts.numeric_compass_view, null)
        }
        64 -> {
            ElevationProfileItemView(ctx, null)
        }
        else -> {
            inflater.inflate(ViewLayouts.label_with_leading_image_view, null)
        }
    }

    /**
     * For example, kind 12 gives 1, kind 22 gives 2 and kind 7 gives 0.
     */
    fun getViewKind(kind: Int): Int {
        return when (kind) {
            12, 30 -> 1

            16, 18, 19, 20, 22, 23, 40, 41, 52, 55, 62, 2193, 2263, 3006, 3347, 3348, 4283,
            25830, 25831, 25832, 27700, 28992, 100000 -> 2

            else -> 0
        }
    }

    /**
     * For example, kind 22 gives SpeedGaugeView, and kind 12, which no branch lists, gives CLabel.
     */
    fun getViewClass(kind: Int): Class<*> {
        return when (kind) {
            7, 8, 33 -> CLabelWithBottomLeftTextView::class.java

            22 -> SpeedGaugeView::class.java

            23, 40, 41, 52, 62, 2193, 2263, 3006, 3347, 3348, 4283,
            25830, 25831, 25832, 27700, 28992, 100000 -> MultilineCLabel::class.java

            16 -> CDirectionView::class.java

            19 -> CompassView2::class.java
            18 -> BearingDialView::class.java

            20 -> LocationCompassView::class.java

            55 -> NumericCompassView::class.java

            64 -> ElevationProfileItemView::class.java

            else -> CLabel::class.java
        }
    }
}
