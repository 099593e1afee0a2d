package common

import com.miberen.mapapp.R

/** The dimensions [com.miberen.mapapp.MarkerBitmapRenderer] draws the minimap marker with. */
object Dimens {
    val dashLength = R.dimen.dashLength
    val markerRadius = R.dimen.markerRadius
}
