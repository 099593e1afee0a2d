package app.resources

import com.miberen.mapapp.R

/**
 * Resource ids used under this holder name; each refers to the R field of the same name.
 */
object AppResources {
    const val ic_share_l = R.string.ic_share_l

    object StringRes {
        const val multipolygon = R.string.multipolygon
    }
}
