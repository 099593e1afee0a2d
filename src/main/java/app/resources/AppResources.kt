package app.resources

import com.miberen.mapapp.R

/**
 * Resource ids used under this holder name; each refers to the R field of the same name.
 */
object AppResources {
    const val ic_share_l = R.string.ic_share_l

    // print and save the map
    const val snapshotfileprefix = R.string.snapshotfileprefix

    // the label layer (layers/LabelLayer2)
    const val labelTextSize = R.dimen.labelTextSize

    object StyleableIds {
        val BearingDialView = R.styleable.BearingDialView
        const val BearingDialView_tickColor = R.styleable.BearingDialView_tickColor
        val CompassScale = R.styleable.CompassScale
        const val CompassScale_background = R.styleable.CompassScale_background
        const val CompassScale_majorTickColor = R.styleable.CompassScale_majorTickColor
        const val CompassScale_minorTickColor = R.styleable.CompassScale_minorTickColor
    }

    object ResourceIdsC {
        const val compassOverlay = R.drawable.compass_overlay
    }

    object StringRes {
        const val multipolygon = R.string.multipolygon
    }
}
