package app.resources

import com.miberen.mapapp.R

/**
 * Resource ids used under this holder name; each refers to the R field of the same name.
 */
object LibResources {
    object StringRes {
        const val point = R.string.point
        const val path = R.string.path
        const val polygon = R.string.polygon
    }
}
