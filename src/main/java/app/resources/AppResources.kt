package app.resources

import com.miberen.mapapp.R

/**
 * Resource ids used under this holder name; each refers to the R field of the same name.
 */
object AppResources {
    object StringRes {
        const val multipolygon = R.string.multipolygon
    }
}
