package res

import com.miberen.mapapp.R

/** Dimensions named under this holder; each refers to the R dimen of the same name. */
object DimenRes {
    // map screen touch
    const val gesture_min_span = R.dimen.gesture_min_span

    // tile loading status panel
    const val panelMargin = R.dimen.panelMargin

    // style preference icon
    const val ICON_SIZE = R.dimen.ICON_SIZE
    /**
     * A const val needs R.dimen.LINE_WIDTH to be a compile-time constant.
     */
    const val LINE_WIDTH = R.dimen.LINE_WIDTH
}
